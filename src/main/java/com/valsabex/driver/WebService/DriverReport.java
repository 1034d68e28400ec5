/*
 * Holds one day's driver report row from a JSON object: ids, the date text, trip count, distance,
 * fare and revenue.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class DriverReport {
	public int DriverId;
	public int VehicleId;
	public int VehicleOwnerId;
	public String RequestedDate;
	public int TotalTrip;
	public double TotalDistance;
	public double TotalFare;		
	public double DriverRevenue;
	public DriverReport(JSONObject json)
	{
		try {
			DriverId = json.optInt("DriverId");			
			VehicleId = json.optInt("VehicleId");
			VehicleOwnerId = json.optInt("VehicleOwnerId");
			// getString throws when RequestedDate is missing. The catch then skips the remaining
			// lines, so TotalTrip, TotalDistance, TotalFare and DriverRevenue stay 0.
			RequestedDate = json.getString("RequestedDate");		
			TotalTrip = json.optInt("TotalTrip");
			// Once past RequestedDate, a missing numeric key here gives NaN from optDouble.
			TotalDistance = json.optDouble("TotalDistance");
			TotalFare = json.optDouble("TotalFare");
			DriverRevenue = json.optDouble("DriverRevenue");
		} catch (Exception ex) {
			
		}
	}
}
