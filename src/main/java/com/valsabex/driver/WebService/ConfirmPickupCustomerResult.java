/*
 * On a successful reply, reads the picked-up customer's id, name and phone from the top level of
 * the reply.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class ConfirmPickupCustomerResult extends BaseResult {
	public int clientID;
	public String customerName;
	public String customerPhone;

	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonObj = super.parse(jsonString);
		if (jsonObj != null && IsSuccess) {
			// A missing key leaves clientID at 0 and the two strings empty, because the opt
			// getters return those defaults.
			clientID = jsonObj.optInt("ClientId");
			customerName = jsonObj.optString("CustomerName");			
			customerPhone = jsonObj.optString("CustomerPhone");			
		}
		return jsonObj;
	}

}
