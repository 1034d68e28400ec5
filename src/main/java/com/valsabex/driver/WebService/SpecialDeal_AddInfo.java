/*
 * Collects the values for a new special deal: a route, an offer date range and a discount
 * percentage. toJSON turns them into a JSON object whose keys are the ones SpecialDealInfo reads.
 */
package com.valsabex.driver.WebService;

import com.valsabex.driver.util.utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialDeal_AddInfo {
    public int RouteId;
    public Date OfferFrom;
    public Date OfferTo;
    public int DiscountPercent;

    public SpecialDeal_AddInfo(int RouteId, Date OfferFrom, Date OfferTo, int DiscountPercent) {

        try {
            this.RouteId = RouteId;
            this.OfferFrom = OfferFrom;
            this.OfferTo = OfferTo;
            this.DiscountPercent = DiscountPercent;
        } catch (Exception e) {

        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {

            // The dates are formatted by utils.convertDateToJSONString. If put throws a
            // JSONException, it is printed and the object filled so far is still returned.
            json.put("RouteId", RouteId);
            json.put("OfferFrom", utils.convertDateToJSONString(OfferFrom));
            json.put("OfferTo", utils.convertDateToJSONString(OfferTo));
            json.put("DiscountPercent", DiscountPercent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
