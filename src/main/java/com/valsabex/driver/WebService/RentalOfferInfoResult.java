/*
 * Parses a paged reply after the base parse reports success. It reads the TotalCount and
 * TotalPages figures, then builds RentalOfferInfo objects from the Items array.
 */
package com.valsabex.driver.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentalOfferInfoResult extends BaseResult {
    public List<RentalOfferInfo> listRentalOfferInfos;
    public int TotalCount;
    public int TotalPages;

    @Override
    public JSONObject parse(String json){
        JSONObject jsonAllObj = super.parse(json);
        if (jsonAllObj != null && IsSuccess) {
            try {
                TotalCount = jsonAllObj.optInt("TotalCount");
                TotalPages = jsonAllObj.optInt("TotalPages");
                // The totals are set before the array is read, so they survive a reply with no
                // Items array; the list is then empty. For an unsuccessful reply the list stays
                // null and the totals stay 0.
                listRentalOfferInfos = new ArrayList<RentalOfferInfo>();
                JSONArray arr = jsonAllObj.getJSONArray("Items");
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    listRentalOfferInfos.add(new RentalOfferInfo(arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonAllObj;
    }
}
