/*
 * A latitude and longitude pair written as a JSON object with Lat and Lng keys, used for journey
 * point uploads.
 */
package com.valsabex.driver.WebService;

import org.json.JSONException;
import org.json.JSONObject;

public class LatLngPoint {
	public double Lat;
	public double Lng;
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("Lng", Lng);
			json.put("Lat", Lat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
