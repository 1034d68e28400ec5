/*
 * Reads the LocationTypes array of a successful reply into LocationType objects after the base
 * parse has run, and returns the parsed object in every case.
 */
package com.valsabex.driver.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationTypesResult  extends BaseResult {
    public List<LocationType> locationTypes;

    @Override
    public JSONObject parse(String json){
        JSONObject jsonObj = super.parse(json);
        if (jsonObj != null && IsSuccess) {
            try {
                // Because the list is created before the array lookup, a missing array leaves it
                // empty, and an unsuccessful reply leaves it null.
                locationTypes = new ArrayList<LocationType>();
                JSONArray arr = jsonObj.getJSONArray("LocationTypes");
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    locationTypes.add(new LocationType(arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObj;
    }
}
