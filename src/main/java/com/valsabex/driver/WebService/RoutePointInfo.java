/*
 * One named, coded route point from JSON; a missing Name or Code throws into the empty catch and
 * leaves the fields not yet set null.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class RoutePointInfo {

    public int Id;
    public String Name;
    public String Code;

    public RoutePointInfo(JSONObject json) {
        try {
            Id = json.optInt("Id");
            Name = json.getString("Name");
            Code = json.getString("Code");

        }catch(Exception e) {

        }
    }
}
