/*
 * Applies settings sent by the server to the shared static values in ConstantVariable after the
 * common result fields are parsed. Only a successful response that holds a Settings object changes
 * anything. Each value replaces the current one only when it passes its own check, so a missing
 * key keeps what ConstantVariable already holds. Values written here are what every later reader
 * of ConstantVariable in the process sees.
 */
package com.valsabex.driver.WebService;

import com.valsabex.driver.util.ConstantVariable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsConfigResult extends BaseResult {
    @Override
    public JSONObject parse(String json) {
        JSONObject jsonObj = super.parse(json);
        if (jsonObj != null && IsSuccess) {
            try {
                // getJSONObject throws instead of returning null when Settings is absent or not an
                // object, so that case reaches the catch with nothing changed. After this line
                // none of the opt calls throw, so every accepted value is applied.
                JSONObject settings = jsonObj.getJSONObject("Settings");
                if (settings != null) {
                    // optInt returns 0 for a missing or unreadable key, and the > 0 test treats 0
                    // as not sent, so the server cannot set any of these to zero or below.
                    // Example: a GPSUpdateIntervalInMilliseconds of 5000 replaces the interval,
                    // while an absent key keeps the current one.
                    int UPDATE_INTERVAL_IN_MILLISECONDS = settings.optInt("GPSUpdateIntervalInMilliseconds");
                    if (UPDATE_INTERVAL_IN_MILLISECONDS > 0)
                        ConstantVariable.UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS;

                    int FAST_INTERVAL_CEILING_IN_MILLISECONDS = settings.optInt("GPSFastIntervalCeilingInMilliseconds");
                    if (FAST_INTERVAL_CEILING_IN_MILLISECONDS > 0)
                        ConstantVariable.FAST_INTERVAL_CEILING_IN_MILLISECONDS = FAST_INTERVAL_CEILING_IN_MILLISECONDS;

                    int ZOOM_LEVEL_DEFAULT = settings.optInt("ZoomLevelDefault");
                    if (ZOOM_LEVEL_DEFAULT > 0)
                        ConstantVariable.ZOOM_LEVEL_DEFAULT = ZOOM_LEVEL_DEFAULT;

                    int MIN_DISTANCE_CAN_ZOOM = settings.optInt("MinDistanceCanZoom");
                    if (MIN_DISTANCE_CAN_ZOOM > 0)
                        ConstantVariable.MIN_DISTANCE_CAN_ZOOM = MIN_DISTANCE_CAN_ZOOM;

                    int MAX_LOCATION_ACCURACY_VALIDATE = settings.optInt("MaxLocationAccuracyValidate");
                    if (MAX_LOCATION_ACCURACY_VALIDATE > 0)
                        ConstantVariable.MAX_LOCATION_ACCURACY_VALIDATE = MAX_LOCATION_ACCURACY_VALIDATE;

                    int MAX_SPEED_VALIDATE = settings.optInt("MaxSpeedValidate");
                    if (MAX_SPEED_VALIDATE > 0)
                        ConstantVariable.MAX_SPEED_VALIDATE = MAX_SPEED_VALIDATE;

                    int MAX_TIME_NEED_UPDATE_LOCATION = settings.optInt("MaxTimeNeedUpdateLocation");
                    if (MAX_TIME_NEED_UPDATE_LOCATION > 0)
                        ConstantVariable.MAX_TIME_NEED_UPDATE_LOCATION = MAX_TIME_NEED_UPDATE_LOCATION;

                    int FACTOR_COMPARE_ROUTE_AND_POLY_LINE_DISTANCE = settings.optInt("FactorCompareRouteAndPolyLineDistance");
                    if (FACTOR_COMPARE_ROUTE_AND_POLY_LINE_DISTANCE > 0)
                        ConstantVariable.FACTOR_COMPARE_ROUTE_AND_POLY_LINE_DISTANCE = FACTOR_COMPARE_ROUTE_AND_POLY_LINE_DISTANCE;

                    // optDouble returns NaN, not 0, for a missing key; NaN > 0 is false, so an
                    // absent CalculationFactor also keeps the current value, while 1.2 would
                    // replace it.
                    double FACTOR_1_DOT_5 = settings.optDouble("CalculationFactor");
                    if (FACTOR_1_DOT_5 > 0)
                        ConstantVariable.FACTOR_1_DOT_5 = FACTOR_1_DOT_5;

                    int TIME_TO_WAIT_FOR_CONFIRM_COMPANY_PAYMENT = settings.optInt("TimeWaitForConfirmCompanyPayment");
                    if (TIME_TO_WAIT_FOR_CONFIRM_COMPANY_PAYMENT > 0)
                        ConstantVariable.TIME_TO_WAIT_FOR_CONFIRM_COMPANY_PAYMENT = TIME_TO_WAIT_FOR_CONFIRM_COMPANY_PAYMENT;

                    int MIN_DISTANCE_TO_UPDATE_LOCATION_NO_CUSTOMER = settings.optInt("MinDistanceUpdateNoCustomer");
                    if (MIN_DISTANCE_TO_UPDATE_LOCATION_NO_CUSTOMER > 0)
                        ConstantVariable.MIN_DISTANCE_TO_UPDATE_LOCATION_NO_CUSTOMER = MIN_DISTANCE_TO_UPDATE_LOCATION_NO_CUSTOMER;

                    int MIN_DISTANCE_TO_UPDATE_LOCATION_HAS_CUSTOMER = settings.optInt("MinDistanceUpdateHasCustomer");
                    if (MIN_DISTANCE_TO_UPDATE_LOCATION_HAS_CUSTOMER > 0)
                        ConstantVariable.MIN_DISTANCE_TO_UPDATE_LOCATION_HAS_CUSTOMER = MIN_DISTANCE_TO_UPDATE_LOCATION_HAS_CUSTOMER;

                    int MIN_DISTANCE_TO_UPDATE_ROUTE = settings.optInt("MinDistanceUpdateJourney");
                    if (MIN_DISTANCE_TO_UPDATE_ROUTE > 0)
                        ConstantVariable.MIN_DISTANCE_TO_UPDATE_ROUTE = MIN_DISTANCE_TO_UPDATE_ROUTE;

                    int MIN_TIME_TO_UPDATE_ROUTE = settings.optInt("MinTimeToUpdateRoute");
                    if (MIN_TIME_TO_UPDATE_ROUTE > 0)
                        ConstantVariable.MIN_TIME_TO_UPDATE_ROUTE = MIN_TIME_TO_UPDATE_ROUTE;

                    int MIN_DISTANCE_TO_UPDATE_DISTANCE_FARE = settings.optInt("MinDistanceToUpdateDistanceAndFare");
                    if(MIN_DISTANCE_TO_UPDATE_DISTANCE_FARE > 0)
                        ConstantVariable.MIN_DISTANCE_TO_UPDATE_DISTANCE_FARE = MIN_DISTANCE_TO_UPDATE_DISTANCE_FARE;

                    int MAX_DISTANCE_FROM_DRIVER_TO_CUSTOMER = settings.optInt("MaxDistanceFromDriverToCustomer");
                    if (MAX_DISTANCE_FROM_DRIVER_TO_CUSTOMER > 0)
                        ConstantVariable.MAX_DISTANCE_FROM_DRIVER_TO_CUSTOMER = MAX_DISTANCE_FROM_DRIVER_TO_CUSTOMER;

                    // Only 1 or -1 is accepted; 0, which is also what a missing key gives, and any
                    // other number keep the current value.
                    int SHOW_LOCATION_BOOKMARK = settings.optInt("ShowLocationBookmark");
                    if (SHOW_LOCATION_BOOKMARK == 1 || SHOW_LOCATION_BOOKMARK == -1){
                        ConstantVariable.SHOW_LOCATION_BOOKMARK = SHOW_LOCATION_BOOKMARK;
                    }

                    // Any nonzero value is accepted here, negative values included; only 0, the
                    // missing-key result, is ignored. The server key GpsLocationUploadBatchSize
                    // sets BLOCK_LOCATIONS_HISTORY.
                    int BLOCK_LOCATIONS_HISTORY = settings.optInt("GpsLocationUploadBatchSize");
                    if(BLOCK_LOCATIONS_HISTORY != 0) {
                        ConstantVariable.BLOCK_LOCATIONS_HISTORY = BLOCK_LOCATIONS_HISTORY;
                    }
                    // Both timeouts follow the positive-only rule again, so an absent or zero
                    // timeout leaves the current setting in place.
                    int TIME_OUT_CONNECTION = settings.optInt("HttpConnectionTimeout");
                    if(TIME_OUT_CONNECTION > 0) {
                        ConstantVariable.TIME_OUT_CONNECTION = TIME_OUT_CONNECTION;
                    }
                    int TIME_OUT_SOCKET = settings.optInt("HttpSocketTimeout");
                    if(TIME_OUT_SOCKET > 0) {
                        ConstantVariable.TIME_OUT_SOCKET = TIME_OUT_SOCKET;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns the root object whether or not any setting was applied, or null when the text
        // was not JSON.
        return jsonObj;
    }
}
