/*
 * Reads the MyLocationBookmarks array of a successful reply into LocationBookmark objects after
 * the base parse has run, and returns the parsed object in every case.
 */
package com.valsabex.driver.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationBookmarksResult extends BaseResult {
    public List<LocationBookmark> locationBookmarks;

    @Override
    public JSONObject parse(String json){
        JSONObject jsonObj = super.parse(json);
        if (jsonObj != null && IsSuccess) {
            try {
                // Because the list is created before the array lookup, a reply without the array
                // leaves an empty list, and an unsuccessful reply leaves it null.
                locationBookmarks = new ArrayList<LocationBookmark>();
                JSONArray arr = jsonObj.getJSONArray("MyLocationBookmarks");
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    locationBookmarks.add(new LocationBookmark(arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObj;
    }
}
