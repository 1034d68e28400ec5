/*
 * Holds the current trip's start and end addresses, destination coordinates, total distance and
 * total fare in one shared object backed by the private "CollectionPaymentState" preferences file.
 * getCurrent creates and loads it on first use and returns that same object afterwards. Edits stay
 * in memory until save writes them back under the keys load reads.
 */
package com.valsabex.driver.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valsabex.driver.ValsaBexDriverApp;

public class CollectionPaymentState {

    public String beginJourneyAddress;
    public String endJourneyAddress;
    public double destinationLatitude;
    public double destinationLongitude;
    public double totalDistance;
    public double totalFare;

    private static CollectionPaymentState _current = null;

    public static CollectionPaymentState getCurrent(){
        if (_current == null) {
            _current = new CollectionPaymentState();
            _current.load();
        }
        return _current;
    }

    public void save(){
        SharedPreferences sharedPref = ValsaBexDriverApp.context.getSharedPreferences("CollectionPaymentState", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            try {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("BeginJourneyAddress", this.beginJourneyAddress);
                editor.putString("EndJourneyAddress", this.endJourneyAddress);
                // Coordinates, distance and fare are doubles, so they are stored as text with
                // String.valueOf and parsed back in load; a latitude of 10.7769 round-trips
                // exactly as "10.7769".
                editor.putString("DestinationLatitude", String.valueOf(this.destinationLatitude));
                editor.putString("DestinationLongitude", String.valueOf(this.destinationLongitude));
                editor.putString("TotalDistance", String.valueOf(this.totalDistance));
                editor.putString("TotalFare", String.valueOf(this.totalFare));
                // commit blocks until the file is written; its success flag is ignored.
                editor.commit();
            } catch (Exception ex) {
                Log.w("CollectionPaymentState", "Writing SharedPreferences Error CollectionPaymentState", ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Missing keys give empty addresses and 0 for the numbers. If a stored number fails to parse,
     * the catch ends loading early and the fields after it keep Java's default of 0.
     */
    private void load(){
        SharedPreferences sharedPref = ValsaBexDriverApp.context.getSharedPreferences("CollectionPaymentState", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            try {
                this.beginJourneyAddress = sharedPref.getString("BeginJourneyAddress", "");
                this.endJourneyAddress = sharedPref.getString("EndJourneyAddress", "");
                this.destinationLatitude = Double.parseDouble(sharedPref.getString("DestinationLatitude", "0"));
                this.destinationLongitude = Double.parseDouble(sharedPref.getString("DestinationLongitude", "0"));
                this.totalDistance = Double.parseDouble(sharedPref.getString("TotalDistance", "0"));
                this.totalFare = Double.parseDouble(sharedPref.getString("TotalFare", "0"));
            } catch (Exception ex) {
                Log.w("CollectionPaymentState", "Reading SharedPreferences Error CollectionPaymentState", ex);
                ex.printStackTrace();
            }
        }
    }
}
