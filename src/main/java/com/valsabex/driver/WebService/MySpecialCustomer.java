/*
 * Holds one customer record tied to a driver: the client's identifier, name and phone, and a
 * pickup count. It is read from a JSON object or passed in value by value. The identifier has no
 * setter and every other stored field does. A selection flag, false at creation and absent from
 * the JSON, lets callers mark the record.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class MySpecialCustomer {
    private int Id;
    private int DriverId;
    private int ClientId;
    private String ClientName;
    private String ClientPhone;
    private int PickupTimes;
    private boolean selected;

    /**
     * Absent keys give 0 for the identifiers and the pickup count, and an empty string for the
     * name and phone.
     */
    public MySpecialCustomer(JSONObject json) {

        Id = json.optInt("Id");
        DriverId = json.optInt("DriverId");
        ClientId = json.optInt("ClientId");
        ClientName = json.optString("ClientName");
        ClientPhone = json.optString("ClientPhone");
        PickupTimes = json.optInt("PickupTimes");
        selected = false;

    }

    /**
     * Mirrors the JSON constructor, so a record can be built without a server reply.
     */
    public MySpecialCustomer(int Id, int DriverId, int ClientId, String ClientName, String ClientPhone, int PickupTimes) {
        this.Id  = Id;
        this.DriverId = DriverId;
        this.ClientId = ClientId;
        this.ClientName = ClientName;
        this.ClientPhone = ClientPhone;
        this.PickupTimes = PickupTimes;
        selected = false;
    }

    public int getId() {
        return Id;
    }

    public int getDriverId() {
        return DriverId;
    }

    public void setDriverId(int value) {
        DriverId = value;
    }

    public int getClientId() {
        return ClientId;
    }

    public void setClientId(int value) {
        ClientId = value;
    }

    public String getClientName() {
        return ClientName;
    }

    public void setClientName(String value) {
        ClientName = value;
    }

    public String getClientPhone() {
        return ClientPhone;
    }

    public void setClientPhone(String value) {
        ClientPhone = value;
    }

    public int getPickupTimes() {
        return PickupTimes;
    }

    public void setPickupTimes(int value) {
        PickupTimes = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
