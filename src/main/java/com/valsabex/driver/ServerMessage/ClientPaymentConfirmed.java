/*
 * Server message that reports a confirmed client payment by its request id. parse reads the id
 * from the Content JSON while the base constructor runs, and a missing or bad RequestId leaves
 * requestID at 0.
 */
package com.valsabex.driver.ServerMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientPaymentConfirmed extends ServerMessage{

    public long requestID;

    protected ClientPaymentConfirmed(String pType, String pMessage) {
        super(pType, pMessage);
    }

    @Override
    protected void parse() {
        super.parse();
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(Message);
            requestID = jsonObj.getLong("RequestId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
