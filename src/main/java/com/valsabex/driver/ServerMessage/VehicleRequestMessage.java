/*
 * Server message that offers the driver a ride request: pickup and destination addresses with
 * coordinates, a payment method id and the seconds allowed to confirm, all parsed from Content
 * while the base constructor runs.
 */
package com.valsabex.driver.ServerMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleRequestMessage extends ServerMessage{
    public long requestID;
    public String pickupAddress;
    public double latitude;
    public double longitude;
    public String destinationAddress;
    public double destinationLatitude;
    public double destinationLongitude;
    public int paymentMethodId;
    public int maxSecondsToConfirm;

    protected VehicleRequestMessage(String pType, String pMessage) {
        super(pType, pMessage);
    }

    @Override
    protected void parse() {
        super.parse();
        JSONObject jsonObj = null;
        try {
            // Keys are read in this order, and the first missing or mistyped one ends parsing,
            // leaving the later fields at 0 or null; the destination fields, read last, are the
            // first to be lost.
            jsonObj = new JSONObject(Message);
            requestID = jsonObj.getLong("RequestId");
            pickupAddress = jsonObj.getString("PickupAddress");
            latitude = jsonObj.getDouble("Latitude");
            longitude = jsonObj.getDouble("Longitude");
            paymentMethodId = jsonObj.getInt("PaymentMethodId");
            maxSecondsToConfirm = jsonObj.getInt("MaxSecondsToConfirm");
            destinationAddress = jsonObj.getString("DestinationAddress");
            destinationLatitude = jsonObj.getDouble("DestinationLatitude");
            destinationLongitude = jsonObj.getDouble("DestinationLongitude");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
