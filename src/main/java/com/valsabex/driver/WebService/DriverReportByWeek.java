/*
 * Holds one weekly driver report row from a JSON object: year and week numbers, a date text, and
 * the trip totals.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class DriverReportByWeek {
	public int DriverId;
	public int VehicleId;
	public int VehicleOwnerId;
	
	public int ReportYear;
	public int ReportWeek;
	public String RequestedDate;
	public int TotalTrip;
	public double TotalDistance;
	public double TotalFare;		
	public double DriverRevenue;
	public DriverReportByWeek(JSONObject json)
	{
		try {
			DriverId = json.optInt("DriverId");			
			VehicleId = json.optInt("VehicleId");
			VehicleOwnerId = json.optInt("VehicleOwnerId");
			ReportYear = json.optInt("ReportYear");	
			ReportWeek = json.optInt("ReportWeek");
			// getString throws when RequestedDate is missing. The catch then leaves TotalTrip at 0
			// and the three double totals at 0.
			RequestedDate = json.getString("RequestedDate");		
			TotalTrip = json.optInt("TotalTrip");
			// A missing key from here on gives NaN through optDouble.
			TotalDistance = json.optDouble("TotalDistance");
			TotalFare = json.optDouble("TotalFare");
			DriverRevenue = json.optDouble("DriverRevenue");
		} catch (Exception ex) {
			
		}
	}
}
