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
		// from the top level.
		JSONObject jsonObj = super.parse(jsonString);
		if (jsonObj != null && IsSuccess) {
			requestId = jsonObj.optInt("RequestId");
			PendingRequestId = jsonObj.optInt("PendingRequestId");
		}
		return jsonObj;
	}

}
