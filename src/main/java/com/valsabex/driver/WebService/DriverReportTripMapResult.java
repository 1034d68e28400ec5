/*
 * On a successful reply, reads a trip's recorded locations from the nested MyTripLocations object
 * into flat fields, and returns the envelope.
 */
package com.valsabex.driver.WebService;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverReportTripMapResult extends BaseResult {
	public long TripId;
	public long RequestId;
	public int LocationCount;	
	public String Locations;	
	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonAllObj = super.parse(jsonString);
		if (jsonAllObj != null && IsSuccess) {
			try {
				// getJSONObject throws when MyTripLocations is missing, leaving every field at its
				// default.
				JSONObject jsonObj = jsonAllObj.getJSONObject("MyTripLocations");
				if (jsonObj != null && IsSuccess) {
					TripId = jsonObj.optLong("TripId");
					RequestId = jsonObj.optLong("RequestId");
					LocationCount = jsonObj.optInt("LocationCount");													
					// Locations is kept as raw text for the caller to decode. getString throws if
					// it is missing, and the text "null" in any case becomes an empty string.
					Locations = jsonObj.getString("Locations");
					if (Locations != null && Locations.equalsIgnoreCase("null"))
						Locations = "";
				} else {
					jsonAllObj = jsonObj;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonAllObj;
	}
}
