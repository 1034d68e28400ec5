/*
 * On a successful reply, reads one report summary over a date range from the nested MyOtherReports
 * object. The values are copied into flat fields on this result, and the envelope object is
 * returned.
 */
package com.valsabex.driver.WebService;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverReportByOtherResult extends BaseResult {
	public int DriverId;
	public int VehicleId;
	public int VehicleOwnerId;
	public String RequestedFromDate;
	public String RequestedToDate;
	public int TotalTrip;
	public double TotalDistance;
	public double TotalFare;		
	public double DriverRevenue;
	

	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonAllObj = super.parse(jsonString);
		if (jsonAllObj != null && IsSuccess) {
			try {
				// getJSONObject throws when MyOtherReports is missing, and the catch leaves every
				// field at its default.
				JSONObject jsonObj = jsonAllObj.getJSONObject("MyOtherReports");
				if (jsonObj != null && IsSuccess) {					
					DriverId = jsonObj.optInt("DriverId");			
					VehicleId = jsonObj.optInt("VehicleId");
					VehicleOwnerId = jsonObj.optInt("VehicleOwnerId");
					// getString throws for a missing date. Execution then jumps to the catch, so
					// everything from this line on keeps its default: for example, TotalTrip stays
					// 0 even if the reply holds it.
					RequestedFromDate = jsonObj.getString("RequestedFromDate");
					RequestedToDate = jsonObj.getString("RequestedToDate");
					TotalTrip = jsonObj.optInt("TotalTrip");
					// A missing key here yields NaN rather than 0.
					TotalDistance = jsonObj.optDouble("TotalDistance");
					TotalFare = jsonObj.optDouble("TotalFare");
					DriverRevenue = jsonObj.optDouble("DriverRevenue");														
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
