/*
 * Builds the request body that uploads journey points with the running distance and fare for one
 * trip request, on top of the base request fields.
 */
package com.valsabex.driver.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverUploadJourneyHistoryRequest extends BaseRequest {
	public long requestId;
	public JSONArray latLngPoints;
	/**
	 * Index of the first entry in latLngPoints, sent as FromIndex so points can be uploaded in
	 * batches.
	 */
	public int fromIndex;
	public double totalDistance;
	public double totalFare;

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		try {
			json.put("RequestId", requestId);
			json.put("FromIndex", fromIndex);
			// Sent under the Locations key, while the GPS history request uses GpsLocations.
			json.put("Locations", latLngPoints);
			// Sent under DistanceKm, so the value is expected in kilometres.
			json.put("DistanceKm", totalDistance);
			json.put("Fare", totalFare);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
