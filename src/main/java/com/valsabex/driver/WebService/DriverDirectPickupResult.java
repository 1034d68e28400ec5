package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class DriverDirectPickupResult extends DriverBeginNewJourneyResult {

	public long requestId;
	public long PendingRequestId;	
	
	
	public DriverDirectPickupResult()
	{
		PendingRequestId = 0;
	}

	@Override
	public JSONObject parse(String jsonString) {
		// The fares come from the nested Fare object via the parent class. The two ids are read
		// from the top level, also on failure: DRIVER_HAS_PENDING_TRIP carries PendingRequestId.
		JSONObject jsonObj = super.parse(jsonString);
		if (jsonObj != null) {
			requestId = jsonObj.optInt("RequestId");
			PendingRequestId = jsonObj.optInt("PendingRequestId");
		}
		return jsonObj;
	}

}
