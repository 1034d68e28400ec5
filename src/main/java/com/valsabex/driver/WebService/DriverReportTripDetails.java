/*
 * Holds one trip row from a driver report: trip id, creation date text, the two addresses,
 * distance, fare and revenue.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class DriverReportTripDetails {
	public long TripId;
	public String RequestCreatedDate;
	public String RequestPickupAddress;
	public String DestinationAddress;
	public double Distance;
	public double Fare;
	public double DriverRevenue;
	
	public DriverReportTripDetails(JSONObject json) {		
			try{ 
				// The trip id is read from the Id key.
				TripId = json.optLong("Id");
				// getString throws for a missing key, and the catch then leaves all later fields
				// at their defaults.
				RequestCreatedDate = json.getString("RequestCreatedDate");
				// The pickup address is trimmed first, then the text "null" in any letter case
				// becomes an empty string.
				RequestPickupAddress = json.getString("RequestPickupAddress").trim();
				if (RequestPickupAddress != null && RequestPickupAddress.equalsIgnoreCase("null"))
					RequestPickupAddress = "";
				DestinationAddress = json.getString("DestinationAddress");
				// The destination is not trimmed, so only an exact "null" in any case is cleared.
				if (DestinationAddress != null && DestinationAddress.equalsIgnoreCase("null"))
					DestinationAddress = "";
				Distance = json.optDouble("Distance");
				Fare = json.optDouble("Fare");
				DriverRevenue = json.optDouble("DriverRevenue");
			}
			catch(Exception ex){}
	}

}
