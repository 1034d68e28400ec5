/*
 * Reads the current app version string from a successful reply.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class CurrentAppVersionResult extends  BaseResult{
	
	/**
	 * Starts as an empty string, so callers see "" whenever the reply failed or could not be
	 * parsed.
	 */
	public String CurrentAppVersion = "";

	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonObj = super.parse(jsonString);
		// Returns null, not the empty envelope, when the base parse yields no object.
		if (jsonObj == null)
			return null;
		if (jsonObj != null && IsSuccess) {			
			try {
				CurrentAppVersion = jsonObj.optString("CurrentAppVersion");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return jsonObj;
	}
}
