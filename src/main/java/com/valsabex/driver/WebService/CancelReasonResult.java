/*
 * Reads the list of cancel reasons from a successful reply, after the inherited parse has handled
 * the envelope.
 */
package com.valsabex.driver.WebService;

import com.valsabex.driver.util.utils;

import java.util.List;

import org.json.JSONObject;

public class CancelReasonResult extends BaseResult{
	public List<String> reasons;
	
	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonObj = super.parse(jsonString);
		if (jsonObj != null && IsSuccess) {
			// The Reasons array is read by the shared helper in utils.
			reasons = utils.getJSONStringArray(jsonObj, "Reasons");
		}
		return jsonObj;
	}

}
