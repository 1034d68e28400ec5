/*
 * Turns a successful reply into trip rows, one DriverReportTripDetails for each element of
 * MyTripsDetails.
 */
package com.valsabex.driver.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverReportTripDetailsResult extends BaseResult {

	public List<DriverReportTripDetails> driverReportTripDetailsList;

	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonObj = super.parse(jsonString);
		if (jsonObj != null && IsSuccess) {
			try {
				// Created before the array is read, so a reply without MyTripsDetails leaves an
				// empty list.
				driverReportTripDetailsList = new ArrayList<DriverReportTripDetails>();
				JSONArray jsonArray = jsonObj.getJSONArray("MyTripsDetails");				
				for (int i = 0, n = jsonArray.length(); i < n; i++) {
					// A non-object element throws and ends the loop; trips added before it stay in
					// the list.
					driverReportTripDetailsList.add(new DriverReportTripDetails(jsonArray.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObj;
	}

}
