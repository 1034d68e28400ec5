/*
 * Builds the request body that uploads a batch of GPS fixes for one trip request, adding them to
 * the base request fields.
 */
package com.valsabex.driver.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverUploadGPSLocationsHistoryRequest extends BaseRequest {
	public long requestId;
	public JSONArray GPSLocationsHistory;

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		try {
			json.put("RequestId", requestId);
			// Always 0, so the service receives the whole array as starting at its first entry.
			json.put("FromIndex", 0);			
			// The array is placed as given, so callers must fill it, for example with
			// GPSLocationHistory.toJSON objects.
			json.put("GpsLocations", GPSLocationsHistory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
