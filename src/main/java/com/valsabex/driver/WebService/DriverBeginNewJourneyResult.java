/*
 * On a successful reply, reads the fare settings from the nested Fare object. The prices stay as
 * double fields for later use, and the envelope object is returned. DriverDirectPickupResult
 * reuses this parse for its fares.
 */
package com.valsabex.driver.WebService;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverBeginNewJourneyResult extends BaseResult {

	public double flagDownPrice;
	public double basicPrice;
	public double basicPriceFromKm;
	public double extendPrice;
	public double extendPriceFromKm;

	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonAllObj = super.parse(jsonString);
		if (jsonAllObj != null && IsSuccess) {
			try {
				// getJSONObject throws when Fare is missing or is not an object; the catch then
				// leaves every price at 0.
				JSONObject jsonObj = jsonAllObj.getJSONObject("Fare");
				if (jsonObj != null && IsSuccess) {
					//fares
					flagDownPrice = jsonObj.optDouble("FlagDownPrice");
					// Inside Fare, a missing key gives NaN rather than 0, because optDouble uses
					// NaN as its default.
					basicPrice = jsonObj.optDouble("BasicPrice");
					basicPriceFromKm = jsonObj.optDouble("BasicPriceFromKm");
					extendPrice = jsonObj.optDouble("ExtendPrice");
					extendPriceFromKm = jsonObj.optDouble("ExtendPriceFromKm");
				}
				else
				{
					jsonAllObj = jsonObj;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonAllObj;
	}

}
