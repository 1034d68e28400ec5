/*
 * Identifier and name of one payment method, read from a JSON object.
 */
package com.valsabex.driver.WebService;

import org.json.JSONObject;

public class PaymentMethod {

    public int Id;
    public String Name;

    public PaymentMethod(JSONObject json) {

        Id = json.optInt("Id");
        Name = json.optString("Name");
    }
}
