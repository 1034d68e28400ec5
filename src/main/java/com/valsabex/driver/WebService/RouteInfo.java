/*
 * Reads one route from JSON: end points, a two-way flag, distance and time limits, and a base
 * fare. A missing FromPoint or ToPoint throws into the empty catch and leaves the later fields
 * unset.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class RouteInfo {

    public int RouteId;
    public String FromPoint;
    public String ToPoint;
    public boolean IsTwoWay;
    public double MaxKm;
    public double MaxHour;
    public Double BaseFare;

    public RouteInfo(JSONObject json) {
        try {
            RouteId = json.optInt("RouteId");
            FromPoint = json.getString("FromPoint");
            ToPoint = json.getString("ToPoint");
            IsTwoWay = json.optBoolean("IsTwoWay");
            MaxKm = json.optDouble("MaxKm");
            MaxHour = json.optDouble("MaxHour");
            BaseFare = json.optDouble("BaseFare");
        }catch(Exception e) {

        }
    }
}
