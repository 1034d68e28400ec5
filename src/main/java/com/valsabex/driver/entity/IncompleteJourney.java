/*
 * Saves an in-progress journey to the "IncompleteJourney" SharedPreferences file as one JSON
 * string and restores it into ValsaBexDriverApp.applicationData. updateIncompleteJourney snapshots
 * the request and customer fields and the LatLng track through incompleteJourneyInfoToJSON.
 * loadIncompleteJourneyInfo reads the string back, and reloadIncompleteJourneyInfoFromJSON merges
 * it into the shared application data. deleteFileUpdatedIncompleteJourney empties the file. The
 * public methods log failures instead of throwing them.
 */
package com.valsabex.driver.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.valsabex.driver.ValsaBexDriverApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncompleteJourney {
	/**
	 * Replaces the stored snapshot on each call. commit writes synchronously, so the data is on
	 * disk when this returns. numLastUpdated is stored unchanged and is later restored into
	 * intLastUpdatedJourneyHistory.
	 */
	public void updateIncompleteJourney(List<LatLng> journeyHistory, int numLastUpdated) {
		SharedPreferences sharedpreferences = ValsaBexDriverApp.context.getSharedPreferences("IncompleteJourney", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			try {
				String jsonStr = incompleteJourneyInfoToJSON(journeyHistory, numLastUpdated);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("IncompleteJourney", jsonStr);
				editor.commit();
			} catch (Exception e) {
				Log.w("IncompleteJourney", "Writing SharedPreferences Error IncompleteJourney", e);
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * If a put throws, the object built up to that point is still returned, so the stored JSON can
	 * lack the later keys, including the track.
	 */
	private String incompleteJourneyInfoToJSON(List<LatLng> journeyHistory, int numLastUpdated)
	{
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("RequestID", ValsaBexDriverApp.applicationData.requestID);
			jsonObj.put("CustomerID", ValsaBexDriverApp.applicationData.clientID);
			jsonObj.put("CustomerName", ValsaBexDriverApp.applicationData.customerName);
			jsonObj.put("CustomerPhone", ValsaBexDriverApp.applicationData.customerPhone);
			String address = ValsaBexDriverApp.applicationData.customerSetPickupAddress;
			// A null or empty customer pickup address falls back to beginJourneyAddress, so the
			// reload always sees a single address key.
			if (address == null || address.equals(""))
			{
				address = ValsaBexDriverApp.applicationData.beginJourneyAddress;	
			}
			jsonObj.put("BeginJourneyAddress", address);
			jsonObj.put("NumLastUpdated", numLastUpdated);
			JSONArray jsonArray = new JSONArray();
			for (int i=0; i<journeyHistory.size(); i++)
			{
				// Each point is stored as LatLng.toString() text, which the reload parses back
				// between the parentheses.
				jsonArray.put(journeyHistory.get(i).toString());
			}
			jsonObj.put("IncompleteJourneyHistory", jsonArray);
		} catch (Exception e) {
			Log.w("IncompleteJourney", "Error when putting IncompleteJourney data.", e);
		}		
		return jsonObj.toString();	
	}

	
	/**
	 * clear() removes every entry in this preferences file, not only the "IncompleteJourney" key.
	 */
	public void deleteFileUpdatedIncompleteJourney() {
		SharedPreferences sharedpreferences = ValsaBexDriverApp.context.getSharedPreferences("IncompleteJourney", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			try {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.clear();
				editor.commit();
			} catch (Exception e) {
				Log.w("IncompleteJourney", "Deleting SharedPreferences Error IncompleteJourney", e);
				e.printStackTrace();
			}
		}
	}
	
	
	public void loadIncompleteJourneyInfo() {
		SharedPreferences sharedpreferences = ValsaBexDriverApp.context.getSharedPreferences("IncompleteJourney", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			try {
				// A missing key gives "", which the reload treats as nothing saved.
				String strIncompleteJourney = sharedpreferences.getString("IncompleteJourney", "");
				reloadIncompleteJourneyInfoFromJSON(strIncompleteJourney);
			} catch (Exception e) {
				Log.w("IncompleteJourney", "Reading SharedPreferences ErrorIncompleteJourney", e);
			}
		}
	}

	
	private void reloadIncompleteJourneyInfoFromJSON(String jsonData) {
		try
		{
			if (jsonData == null || jsonData.equals(""))
			{
				return;
			}
			
			JSONObject jsonObj = new JSONObject(jsonData);
			// optLong gives 0 for a missing key. The saved ID fills in only while the in-memory ID
			// is still 0, so an active request is never replaced by an old snapshot.
			long requestID = jsonObj.optLong("RequestID");
			if (requestID > 0 && ValsaBexDriverApp.applicationData.requestID == 0)
			{
				ValsaBexDriverApp.applicationData.requestID = requestID;
			}
			
			int customerID = jsonObj.optInt("CustomerID");
			if (customerID > 0 && ValsaBexDriverApp.applicationData.clientID == 0)
			{
				ValsaBexDriverApp.applicationData.clientID = customerID;
			}
			
			String customerName = jsonObj.optString("CustomerName");
			// The name and phone follow the same rule: they fill only empty in-memory values.
			if (!customerName.equals("") && TextUtils.isEmpty(ValsaBexDriverApp.applicationData.customerName))
			{
				ValsaBexDriverApp.applicationData.customerName = customerName;
			}
			
			String customerPhone = jsonObj.optString("CustomerPhone");
			if (!customerPhone.equals("") && TextUtils.isEmpty(ValsaBexDriverApp.applicationData.customerPhone))
			{
				ValsaBexDriverApp.applicationData.customerPhone = customerPhone;
			}
			
			String beginJourneyAddress = jsonObj.optString("BeginJourneyAddress");
			// Unlike the fields above, a non-empty saved address overwrites both the begin and the
			// pickup address.
			if (!beginJourneyAddress.equals(""))
			{
				ValsaBexDriverApp.applicationData.beginJourneyAddress = beginJourneyAddress;
				ValsaBexDriverApp.applicationData.customerSetPickupAddress = beginJourneyAddress;
			}
			
			int numLastUpdated = jsonObj.optInt("NumLastUpdated");
			// optInt gives 0 for a missing key, so a zero or negative count keeps the current
			// value.
			if (numLastUpdated > 0)
			{
				ValsaBexDriverApp.applicationData.intLastUpdatedJourneyHistory = numLastUpdated;
			}
			
			ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
			// getJSONArray throws when the key is missing. The outer catch logs it after the
			// fields above have already been applied.
			JSONArray jsonArray = jsonObj.getJSONArray("IncompleteJourneyHistory");
			int count = jsonArray.length();
			for (int i=0; i<count; i++)
			{
				try
				{
					String strLatLng = jsonArray.get(i).toString();
					// Keeps the text between the parentheses. For example, "lat/lng: (10.5,106.7)"
					// becomes "10.5,106.7", which is split into 10.5 and 106.7.
					strLatLng = strLatLng.substring(strLatLng.indexOf("(") + 1, strLatLng.indexOf(")"));
					String[] listStrLatLng = strLatLng.split(",");
					LatLng latLng = new LatLng(Double.parseDouble(listStrLatLng[0].toString()), Double.parseDouble(listStrLatLng[1].toString()));
					// A point that fails to parse is skipped silently, and the rest still load.
					latLngs.add(latLng);
				}catch (Exception e) { }
			}
			
			// An empty track leaves incompleteJourney as it was instead of clearing it.
			if (latLngs.size() > 0)
			{
				ValsaBexDriverApp.applicationData.incompleteJourney = latLngs;
			}				   
		}
		catch (Exception e) {
			Log.w("IncompleteJourney", "Error when parsing IncompleteJourney data.", e);
		}		
	}

}
