/*
 * Holds one saved location for a driver. It can be built from a JSON object or from individual
 * values. Every stored field has a getter and a setter except the identifier, which is fixed once
 * the object is built. A selection flag is kept beside the data and both constructors start it as
 * false.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class LocationBookmark {

    private int Id;
    private int DriverId;
    private int CityId;
    private int TypeId;
    private double Lat;
    private double Lng;
    private String Name;
    private String Address;
    private String Notes;
    /**
     * Not read from JSON and not a constructor argument; it only changes through setSelected.
     */
    private boolean selected;

    /**
     * Absent keys fall back to the org.json defaults: 0 for the identifiers, NaN for Lat and Lng,
     * and an empty string for Name, Address and Notes. A JSON null in a text field comes back from
     * optString as the text "null".
     */
    public LocationBookmark(JSONObject json) {

        Id = json.optInt("Id");
        DriverId = json.optInt("DriverId");
        CityId = json.optInt("CityId");
        TypeId = json.optInt("TypeId");
        Lat = json.optDouble("Lat");
        Lng = json.optDouble("Lng");
        Name = json.optString("Name");
        Address = json.optString("Address");
        Notes = json.optString("Notes");
        selected = false;

    }

    /**
     * Takes the same values the JSON constructor reads, so a bookmark can be built without a
     * server reply.
     */
    public LocationBookmark(int Id, int DriverId, int CityId, int TypeId, double Lat, double Lng, String Name, String Address, String Notes) {
        this.Id  = Id;
        this.DriverId = DriverId;
        this.CityId = CityId;
        this.TypeId = TypeId;
        this.Lat = Lat;
        this.Lng = Lng;
        this.Name = Name;
        this.Address = Address;
        this.Notes = Notes;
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

    public int getCityId() {
        return CityId;
    }

    public void setCityId(int value) {
        CityId = value;
    }

    public int getTypeId() {
        return TypeId;
    }

    public void setTypeId(int value) {
        TypeId = value;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double value) {
        Lat = value;
    }

    public double getLng() {
        return Lng;
    }

    public void setLng(double value) {
        Lng = value;
    }

    /**
     * Named getLBName rather than getName; it returns the Name field as stored.
     */
    public String getLBName() {
        return Name;
    }

    public void setLBName(String value) {
        Name = value;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String value) {
        Address = value;
    }

    public String getNotes() {
        return Notes;
    }

    public void setNotes(String value) {
        Notes = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
