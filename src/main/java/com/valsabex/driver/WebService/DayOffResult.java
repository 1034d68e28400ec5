package com.valsabex.driver.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a paged reply into DayOff objects. The totals and each Items element are read only when
 * IsSuccess is true after the inherited parse.
 */
public class DayOffResult  extends  BaseResult{
	public int TotalCount;	
	public int TotalPages;
	public List<DayOff> listDayOff;

	@Override
	public JSONObject parse(String jsonString) {
		JSONObject jsonAllObj = super.parse(jsonString);
		if (jsonAllObj != null && IsSuccess)
			try {
				TotalCount = jsonAllObj.optInt("TotalCount");	
				TotalPages =jsonAllObj.optInt("TotalPages");
				// Created before Items is read, so a missing Items array gives an empty list.
				listDayOff = new ArrayList<DayOff>();
				JSONArray jsonArray = jsonAllObj.getJSONArray("Items");
				int n = jsonArray.length();
				for(int i=0 ; i<n ; i++)
				{
					// A non-object element throws and ends the loop, leaving only the earlier
					// periods in the list.
					listDayOff.add(new DayOff(jsonArray.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return jsonAllObj;
	}	

}
