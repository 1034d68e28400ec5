/*
 * Models messages pushed by the server: parseMessage reads the outer JSON's Type and Content and
 * picks a subclass by Type, ignoring case. The constructor then passes Content to parse, which
 * each subclass overrides to fill its own fields.
 */
package com.valsabex.driver.ServerMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessage {
    public String Type;
    public String Message;

    public ServerMessage() {
    }

    public ServerMessage(String pType, String pMessage) {
        this.Type = pType;
        this.Message = pMessage;
        // parse runs before a subclass's field initializers, so a subclass field given an
        // initializer would overwrite the value parse just set; the subclasses here declare their
        // fields without one.
        parse();
    }

    protected void parse(){
    }

    /**
     * Null or empty input gives null. Text that is not JSON, or that lacks Type or Content, gives
     * a plain ServerMessage with an empty Type and the raw text as Message; an unrecognized Type
     * gives a plain ServerMessage with that Type.
     */
    public static ServerMessage parseMessage(String jsonMessage){
        try{
            ServerMessage message;
            if(jsonMessage != null && !jsonMessage.isEmpty()) {
                JSONObject jsonObj = new JSONObject(jsonMessage);
                if(jsonObj != null) {
                    String messageType = jsonObj.getString("Type");
                    String jsonContent = jsonObj.getString("Content");
                    if(messageType.equalsIgnoreCase("Driver.VehicleRequest")){
                        message = new VehicleRequestMessage(messageType, jsonContent);
                    }else if(messageType.equalsIgnoreCase("VehicleRequest.Canceled")){
                        message = new CustomerCancelRequestMessage(messageType, jsonContent);
                    }else if(messageType.equalsIgnoreCase("Client.Payment.Confirmed")){
                        message = new ClientPaymentConfirmed(messageType, jsonContent);
                    }else{
                        message = new ServerMessage(messageType, jsonContent);
                    }
                    return message;
                }else{
                    return null;
                }
            }else{
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new ServerMessage("", jsonMessage);
        }
    }
}
