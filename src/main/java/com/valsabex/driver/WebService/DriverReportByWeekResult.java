/*
 * Turns a successful reply into weekly report rows, one DriverReportByWeek for each element of the
 * MyReports array.
 */
package com.valsabex.driver.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverReportByWeekResult extends BaseResult {

	public List<DriverReportByWeek> driverReports;

	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonObj = super.parse(jsonString);
		if (jsonObj != null && IsSuccess) {
			try {
				// Created before MyReports is read, so a missing array leaves an empty list rather
				// than null.
				driverReports = new ArrayList<DriverReportByWeek>();
				JSONArray jsonArray = jsonObj.getJSONArray("MyReports");				
				for (int i = 0, n = jsonArray.length(); i < n; i++) {
					// A non-object element throws, and the list keeps only the rows before it.
					driverReports.add(new DriverReportByWeek(jsonArray.getJSONObject(i)));					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObj;
	}

}
