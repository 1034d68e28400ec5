/*
 * Parses a paged reply after the base parse reports success. It reads TotalCount and TotalPages,
 * then builds SpecialDealInfo objects from the Items array.
 */
package com.valsabex.driver.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialDealInfoResult extends BaseResult {
    public List<SpecialDealInfo> listSpecialDealInfos;
    public int TotalCount;
    public int TotalPages;

    @Override
    public JSONObject parse(String json){
        JSONObject jsonAllObj = super.parse(json);
        if (jsonAllObj != null && IsSuccess) {
            try {
                TotalCount = jsonAllObj.optInt("TotalCount");
                TotalPages = jsonAllObj.optInt("TotalPages");
                // The totals are set before the array lookup, so a reply without Items keeps them
                // and leaves an empty list. An unsuccessful reply leaves the list null and the
                // totals at 0.
                listSpecialDealInfos = new ArrayList<SpecialDealInfo>();
                JSONArray arr = jsonAllObj.getJSONArray("Items");
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    listSpecialDealInfos.add(new SpecialDealInfo(arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonAllObj;
    }
}
