/*
 * Holds one GPS fix and writes it as a JSON object, one entry of the GPS history upload.
 */
package com.valsabex.driver.WebService;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSLocationHistory {
	public double Lat;
	public double Lng;
	public int Accuracy;
	public int Speed;
	public long LocTime;
	

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("Lat", Lat);
			json.put("Lng", Lng);
			json.put("Accuracy", Accuracy);
			json.put("Speed", Speed);
			// The fix time is sent under the Seconds key, so callers must put a value in seconds
			// into LocTime.
			json.put("Seconds", LocTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
