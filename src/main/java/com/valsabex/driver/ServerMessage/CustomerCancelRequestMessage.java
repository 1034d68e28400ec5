/*
 * Server message for a canceled vehicle request, holding the request id and the reason text parsed
 * from Content during construction. A missing CancelReason keeps the id already read, while a
 * missing RequestId leaves both fields unset.
 */
package com.valsabex.driver.ServerMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCancelRequestMessage extends ServerMessage{
    public long requestID;
    public String cancelReason;

    protected CustomerCancelRequestMessage(String pType, String pMessage) {
        super(pType, pMessage);
    }

    @Override
    protected void parse() {
        super.parse();
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(Message);
            requestID = jsonObj.getLong("RequestId");
            cancelReason = jsonObj.getString("CancelReason");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
