/*
 * Reads one special deal from JSON: the route it applies to with that route's end points and
 * limits, a base fare, an offer date range, a discount and a disabled flag. All reads share one
 * try block with an empty catch, so an exception leaves the remaining fields at their defaults.
 */
package com.valsabex.driver.WebService;

import com.valsabex.driver.util.utils;

import java.util.Date;

import org.json.JSONObject;

public class SpecialDealInfo {

    public int Id;
    public int RouteId;
    public String FromPoint;
    public String ToPoint;
    public boolean IsTwoWay;
    public double MaxKm;
    public double MaxHour;
    public Double BaseFare;
    public Date OfferFrom;
    public Date OfferTo;
    public int DiscountPercent;
    public boolean IsDisabled;

    public SpecialDealInfo(JSONObject json) {
        try {
            Id = json.optInt("Id");
            RouteId = json.optInt("RouteId");
            // getString throws when FromPoint or ToPoint is absent, so such a deal keeps only Id
            // and RouteId.
            FromPoint = json.getString("FromPoint");
            ToPoint = json.getString("ToPoint");
            IsTwoWay = json.optBoolean("IsTwoWay");
            MaxKm = json.optDouble("MaxKm");
            MaxHour = json.optDouble("MaxHour");
            BaseFare = json.optDouble("BaseFare");

            // An absent date leaves the field null rather than calling the converter.
            String strDate = json.optString("OfferFrom");
            if(!strDate.equals("")) {
                OfferFrom = utils.convertStringToDate(strDate);
            }
            strDate = json.optString("OfferTo");
            if(!strDate.equals("")) {
                OfferTo = utils.convertStringToDate(strDate);
            }

            DiscountPercent = json.optInt("DiscountPercent");
            IsDisabled = json.optBoolean("IsDisabled");
        }catch(Exception e) {

        }
    }
}
