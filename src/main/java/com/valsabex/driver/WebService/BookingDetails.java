/*
 * Copies one booking from a JSON object into public fields: booking number and status, departure
 * and return times, pickup and customer details, driver and route, and the fare breakdown.
 * Everything runs in one try whose catch is empty, so the first exception stops the copy without
 * any signal and the later fields keep their defaults.
 */
package com.valsabex.driver.WebService;

import com.valsabex.driver.util.utils;

import java.util.Date;

import org.json.JSONObject;

public class BookingDetails {
    public String BookingNo;
    public int BookingStatus;
    public Date DepartDateTime;
    public Date ReturnDateTime;
    public String PickupLocation;
    public String PickupComment;
    public String CustomerGender;
    public String CustomerName;
    public String CustomerPhone;
    public String CustomerEmail;
    public int DriverId;
    public String DriverName;
    public int RouteId;
    public String FromPoint;
    public String ToPoint;
    public boolean IsTwoWay;
    public double MaxKm;
    public double MaxHour;
    public Double BaseFare;
    public int DiscountPercent;
    public Double ExtraDaysCost;
    public Double ExtraDaysCalculated;
    public Double ExtraHoursCost;
    public Double ExtraHoursCalculated;
    public Double WeekendFee;
    public Double WeekendFeeCalculated;
    public Double VATTax;
    public Double TotalCost;
    public BookingDetails(JSONObject json) {
        try {
            // getString makes BookingNo the only required key; without it, the catch is reached
            // before any field is set.
            BookingNo = json.getString("BookingNo");
            BookingStatus = json.optInt("BookingStatus");
            // optString gives an empty string for a missing key, and only non-empty text is
            // parsed, so a missing date leaves the field null.
            String strDate = json.optString("DepartDateTime");
            if(!strDate.isEmpty()) {
                DepartDateTime = utils.convertStringToDate(strDate);
            }
            strDate = json.optString("ReturnDateTime");
            if(!strDate.isEmpty()) {
                ReturnDateTime = utils.convertStringToDate(strDate);
            }
            // Android's optString returns the text "null" for a JSON null, so these four fields
            // turn it into an empty string; the other string fields keep that text.
            PickupLocation = json.optString("PickupLocation");
            if(PickupLocation.equals("null")) PickupLocation = "";
            PickupComment = json.optString("PickupComment");
            if(PickupComment.equals("null")) PickupComment = "";
            CustomerGender = json.optString("CustomerGender");
            if(CustomerGender.equals("null")) CustomerGender = "";
            CustomerName = json.optString("CustomerName");
            CustomerPhone = json.optString("CustomerPhone");
            CustomerEmail = json.optString("CustomerEmail");
            if(CustomerEmail.equals("null")) CustomerEmail = "";
            DriverId = json.optInt("DriverId");
            DriverName = json.optString("DriverName");
            RouteId = json.optInt("RouteId");
            FromPoint = json.optString("FromPoint");
            ToPoint = json.optString("ToPoint");
            IsTwoWay = json.optBoolean("IsTwoWay");
            // optDouble gives NaN for a missing or null key, and the Double fields are boxed from
            // it, so a missing fare reads as NaN rather than null; the optInt fields fall back to
            // 0.
            MaxKm = json.optDouble("MaxKm");
            MaxHour = json.optDouble("MaxHour");
            BaseFare = json.optDouble("BaseFare");
            DiscountPercent = json.optInt("DiscountPercent");
            ExtraDaysCost = json.optDouble("ExtraDaysCost");
            ExtraDaysCalculated = json.optDouble("ExtraDaysCalculated");
            ExtraHoursCost = json.optDouble("ExtraHoursCost");
            ExtraHoursCalculated = json.optDouble("ExtraHoursCalculated");
            WeekendFee = json.optDouble("WeekendFee");
            WeekendFeeCalculated = json.optDouble("WeekendFeeCalculated");
            VATTax = json.optDouble("VATTax");
            TotalCost = json.optDouble("TotalCost");
        }catch (Exception e) {
        }
    }
}
