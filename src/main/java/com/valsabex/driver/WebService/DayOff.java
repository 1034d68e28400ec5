/*
 * A day-off period with an id and two dates. It is built either from a reply object or from two
 * dates, and it is written back to JSON under the same keys it is read from.
 */
package com.valsabex.driver.WebService;

import com.valsabex.driver.util.utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DayOff {
	public int Id;
	public Date OffFromDate;
	public Date OffToDate;	
	/**
	 * A missing date key gives "" from optString and leaves that date null. A date that fails
	 * conversion ends the constructor through the catch, so later fields keep their defaults.
	 */
	public DayOff(JSONObject json)
	{
		try {
			Id = json.optInt("Id");			
			String strDate = json.optString("OffFromDate");
			if (strDate != "")
				OffFromDate = utils.convertStringToDate(strDate);			
			strDate = json.optString("OffToDate");
			if (strDate != "")
				OffToDate = utils.convertStringToDate(strDate);
		} catch (Exception ex) {
			
		}
	}
	/**
	 * Id stays 0 for periods built here, so toJSON sends Id 0 for them.
	 */
	public DayOff(Date offFromDate, Date offToDate){
		try {
			OffFromDate = offFromDate;			
			OffToDate = offToDate;
		} catch (Exception ex) {
			
		}
	}	
	/**
	 * The keys match those read by the JSON constructor, so an object read from a reply writes
	 * back with the same names.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("Id", Id);														
			json.put("OffFromDate", utils.convertDateToJSONString(OffFromDate));					
			json.put("OffToDate",utils.convertDateToJSONString(OffToDate));			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
