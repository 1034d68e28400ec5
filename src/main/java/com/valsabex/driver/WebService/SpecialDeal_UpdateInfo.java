/*
 * Carries the values of an existing special deal. It adds the deal's Id and IsDisabled flag to the
 * route, date range and discount fields, and toJSON writes all six under keys named like the
 * fields.
 */
package com.valsabex.driver.WebService;

import com.valsabex.driver.util.utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialDeal_UpdateInfo {

    public int RouteId;
    public Date OfferFrom;
    public Date OfferTo;
    public int DiscountPercent;
    public int Id;
    public boolean IsDisabled;

    public SpecialDeal_UpdateInfo(int RouteId, Date OfferFrom, Date OfferTo, int DiscountPercent, int Id, boolean IsDisabled) {
        try {
            this.RouteId = RouteId;
            this.OfferFrom = OfferFrom;
            this.OfferTo = OfferTo;
            this.DiscountPercent = DiscountPercent;
            this.Id = Id;
            this.IsDisabled = IsDisabled;
        } catch (Exception e) {

        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {

            // The dates are converted by utils.convertDateToJSONString before being stored. If any
            // put throws, the error is printed and the partly filled object is returned.
            json.put("RouteId", RouteId);
            json.put("OfferFrom", utils.convertDateToJSONString(OfferFrom));
            json.put("OfferTo", utils.convertDateToJSONString(OfferTo));
            json.put("DiscountPercent", DiscountPercent);
            json.put("Id", Id);
            json.put("IsDisabled", IsDisabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
