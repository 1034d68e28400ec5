/*
 * Builds one calendar day's summary from a JSON object: its date, two flags and the booking
 * numbers listed for that day.
 */
package com.valsabex.driver.WebService;

import com.valsabex.driver.util.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarSummary {
	public CalendarSummary(JSONObject json)
	{
		try {
			// optString gives an empty string for a missing key, so dDate stays null when the
			// reply has no Date.
			String strDate = json.optString("Date");
			if (strDate != "")
				dDate = utils.convertStringToDate(strDate);			
			isHasOffer = json.optBoolean("HasOffer");	
			isNotWorking = json.optBoolean("NotWorking");
			// optJSONArray returns null for a missing or non-array key, so length() throws and the
			// catch leaves listBookingNo empty.
			JSONArray jsonArray = json.optJSONArray("ListBookingNo");
			listBookingNo = new ArrayList<String>();
			for(int i=0 ,n = jsonArray.length() ; i< n; i++)
			{
				listBookingNo.add(jsonArray.getString(i));
			}
		} catch (Exception ex) {
			
		}
	}
	public Date dDate;
	public boolean isHasOffer;
	public boolean isNotWorking;
	public List<String> listBookingNo;
	
}
