/*
 * Holds one customer from a search reply, plus a selection flag kept only on the client.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class Customer {
	public int customerId;
	public String customerName;
	public String customerPhoneNumber;
	public int pickupTimes;
	
	/**
	 * Not read from JSON: the constructor sets it to false, and callers flip it through
	 * setSelected.
	 */
	private boolean selected;

	public Customer(JSONObject json) {
		customerId = json.optInt("ClientId");
		customerName = json.optString("Name");
		customerPhoneNumber = json.optString("Phone");
		// optInt yields 0 when PickupTimes is absent.
		pickupTimes = json.optInt("PickupTimes");
		selected = false;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
}
