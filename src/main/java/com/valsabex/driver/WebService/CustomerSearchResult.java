/*
 * Turns a successful search reply into Customer objects, one for each element of the Clients
 * array.
 */
package com.valsabex.driver.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSearchResult extends BaseResult {

	public List<Customer> customers;

	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonObj = super.parse(jsonString);
		if (jsonObj != null && IsSuccess) {
			try {
				// Created before Clients is read, so a reply without Clients leaves an empty list
				// rather than null.
				customers = new ArrayList<Customer>();
				JSONArray jsonArray = jsonObj.getJSONArray("Clients");				
				for (int i = 0, n = jsonArray.length(); i < n; i++) {
					// A non-object element throws, and the list keeps the customers added before
					// it.
					customers.add(new Customer(jsonArray.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObj;
	}


}
