package com.valsabex.driver.WebService;

import org.json.JSONObject;

/**
 * A kind of location bookmark, as listed by GetLocationTypes.
 */
public class LocationType {

    private int Id;
    private String Name;

    public LocationType(JSONObject json) {

        // A missing Id gives 0 and a missing Name an empty string.
        Id = json.optInt("Id");
        Name = json.optString("Name");
    }

    public int getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }
}
