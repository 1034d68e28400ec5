/*
 * Reads the MyClients array of a successful reply into MySpecialCustomer objects after the base
 * parse has run, and returns the parsed object in every case.
 */
package com.valsabex.driver.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySpecialCustomersResult extends BaseResult {
    public List<MySpecialCustomer> mySpecialCustomers;

    @Override
    public JSONObject parse(String json){
        JSONObject jsonObj = super.parse(json);
        if (jsonObj != null && IsSuccess) {
            try {
                // Because the list is created before the array lookup, a reply without MyClients
                // leaves it empty, and an unsuccessful reply leaves it null.
                mySpecialCustomers = new ArrayList<MySpecialCustomer>();
                JSONArray arr = jsonObj.getJSONArray("MyClients");
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    mySpecialCustomers.add(new MySpecialCustomer(arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObj;
    }
}
