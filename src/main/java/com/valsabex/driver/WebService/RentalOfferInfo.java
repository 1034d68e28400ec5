/*
 * Builds one rental offer from a JSON object. It reads owner, vehicle, route and driver
 * identifiers, a pickup time window, an offer date range, weekday settings, fares, a discount and
 * flags, plus route end points and limits from the same object. All reads share one try block with
 * an empty catch, so any exception stops parsing and leaves the later fields at their Java
 * defaults.
 */
package com.valsabex.driver.WebService;

import com.valsabex.driver.util.utils;

import java.util.Date;

import org.json.JSONObject;

public class RentalOfferInfo {

    public int Id;
    public int VehicleOwnerId;
    public int VehicleId;
    public int RouteId;
    public int DriverId;
    public String PickupTimeFrom;
    public String PickupTimeTo;
    public Date OfferFrom;
    public Date OfferTo;
    public boolean IsRunAllWeekDays;
    public String RunWeekDays;
    public Double BaseFare;
    public Double ExtraDayFare;
    public Double WeekendFee;
    public Double ExtraHourFare;
    public int DiscountPercent;
    public boolean IsDisabled;
    public boolean IsSpecialDeal;

    // From routeinfo
    public String FromPoint;
    public String ToPoint;
    public boolean IsTwoWay;
    public double MaxKm;
    public double MaxHour;

    public RentalOfferInfo(JSONObject json) {
        try {
            Id = json.optInt("Id");
            VehicleOwnerId = json.optInt("VehicleOwnerId");
            VehicleId = json.optInt("VehicleId");
            RouteId = json.optInt("RouteId");
            DriverId = json.optInt("DriverId");

            // The trimmed value is cut to its first five characters, so "08:30:00" becomes
            // "08:30". An empty value stays empty. A non-empty value shorter than five characters
            // throws, which ends parsing here.
            String pickupTimeFrom = json.optString("PickupFrom").trim();
            if(!pickupTimeFrom.equals("")) {
                pickupTimeFrom = pickupTimeFrom.substring(0, 5);
            }
            PickupTimeFrom = pickupTimeFrom;

            String pickupTimeTo = json.optString("PickupTo").trim();
            if(!pickupTimeTo.equals("")) {
                pickupTimeTo = pickupTimeTo.substring(0, 5);
            }
            PickupTimeTo = pickupTimeTo;

            // An absent or empty date leaves OfferFrom or OfferTo null; non-empty text goes to
            // utils.convertStringToDate.
            String strDate = json.optString("OfferFrom");
            if(!strDate.equals("")) {
                OfferFrom = utils.convertStringToDate(strDate);
            }
            strDate = json.optString("OfferTo");
            if(!strDate.equals("")) {
                OfferTo = utils.convertStringToDate(strDate);
            }

            IsRunAllWeekDays = json.optBoolean("IsRunAllWeekDays");
            // Unlike the opt calls, getString throws when the key is absent, which skips every
            // field after it, including FromPoint and ToPoint.
            RunWeekDays = json.getString("RunWeekDays");
            // The fares are boxed Doubles filled by optDouble, so an absent key gives NaN. They
            // stay null only if parsing stopped earlier.
            BaseFare = json.optDouble("BaseFare");
            ExtraDayFare = json.optDouble("ExtraDayFare");
            WeekendFee = json.optDouble("WeekendFee");
            ExtraHourFare = json.optDouble("ExtraHourFare");
            DiscountPercent = json.optInt("DiscountPercent");
            IsDisabled = json.optBoolean("IsDisabled");
            IsSpecialDeal = json.optBoolean("IsSpecialDeal");

            FromPoint = json.getString("FromPoint");
            ToPoint = json.getString("ToPoint");
            IsTwoWay = json.optBoolean("IsTwoWay");
            MaxKm = json.optDouble("MaxKm");
            MaxHour = json.optDouble("MaxHour");

        }catch(Exception e) {

        }
    }
}
