/*
 * On a successful reply, reads the driver's state and the current customer journey from the top
 * level of the reply. This covers the request id, the customer, the pickup address, and the pickup
 * and destination coordinates.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class DriverStateAndCustomerJourneyInfoResult extends BaseResult {
	public long requestID;

	/**
	 * Read from the reply's Status key as a plain int. Its meaning is set by the service.
	 */
	public int driverState;

	public int customerID;
	public String customerName;
	public String customerPhoneNumber;

	public String pickupAddress;

	public double requestPickupLatitude;
	public double requestPickupLongitude;

	public double requestDestinationLatitude;
	public double requestDestinationLongitude;

	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonObj = super.parse(jsonString);
		if (jsonObj != null && IsSuccess) {
			// The request id comes from the Id key.
			requestID = jsonObj.optLong("Id");
			customerID = jsonObj.optInt("ClientId");
			driverState = jsonObj.optInt("Status");
			pickupAddress = jsonObj.optString("RequestPickupAddress");
			// The four coordinates use optDouble, so any missing one is NaN rather than 0. Callers
			// that test for 0 will not catch an absent point.
			requestPickupLatitude = jsonObj.optDouble("RequestLatitude");
			requestPickupLongitude = jsonObj.optDouble("RequestLongitude");
			requestDestinationLatitude = jsonObj
					.optDouble("RequestDestinationGPSLat");
			requestDestinationLongitude = jsonObj
					.optDouble("RequestDestinationGPSLong");
			// Customer name and phone come from the ClientName and ClientPhone keys and are empty
			// when missing.
			customerName = jsonObj.optString("ClientName");
			customerPhoneNumber = jsonObj.optString("ClientPhone");
		}
		return jsonObj;
	}

}
