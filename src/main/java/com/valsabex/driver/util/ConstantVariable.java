package com.valsabex.driver.util;

/**
 * Process-wide settings. The values below are the app's defaults; AppSettingsConfigResult
 * overwrites them with the server's "Settings", so none of them is final. Distances are in
 * metres, times in milliseconds and speeds in metres per second.
 */
public class ConstantVariable {

    // Fused location request: the wanted interval between fixes and the fastest rate accepted.
    public static int UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    public static int FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;

    // Street-level map zoom used when a map screen opens.
    public static int ZOOM_LEVEL_DEFAULT = 16;

    // Below this distance between driver and customer the camera zooms on the customer instead of
    // fitting both in view.
    public static int MIN_DISTANCE_CAN_ZOOM = 100;

    // A fix is accepted only when its accuracy is within this many metres.
    public static int MAX_LOCATION_ACCURACY_VALIDATE = 40;

    // Speeds at or above this (35 m/s, 126 km/h) count as implausible.
    public static int MAX_SPEED_VALIDATE = 35;

    // Longest time between two location reports to the server.
    public static int MAX_TIME_NEED_UPDATE_LOCATION = 30000;

    // A route longer than this many times the straight GPS move is rejected.
    public static int FACTOR_COMPARE_ROUTE_AND_POLY_LINE_DISTANCE = 2;

    // A route shorter than this many times the straight GPS move is accepted in full.
    public static double FACTOR_1_DOT_5 = 1.5;

    // How long the driver waits for the company to confirm a payment.
    public static int TIME_TO_WAIT_FOR_CONFIRM_COMPANY_PAYMENT = 60000;

    // Move needed before a location report while no customer is on board.
    public static int MIN_DISTANCE_TO_UPDATE_LOCATION_NO_CUSTOMER = 100;

    // Move needed before a new route or address lookup while serving a customer.
    public static int MIN_DISTANCE_TO_UPDATE_LOCATION_HAS_CUSTOMER = 100;

    // Move from the last route point needed to extend the journey's route.
    public static int MIN_DISTANCE_TO_UPDATE_ROUTE = 50;

    // Time between two fixes needed before the route or the address is updated again.
    public static int MIN_TIME_TO_UPDATE_ROUTE = 5000;

    // Accepted movement needed before distance and fare are recalculated and uploaded.
    public static int MIN_DISTANCE_TO_UPDATE_DISTANCE_FARE = 100;

    // Farther than this from the customer, confirming the arrival shows a warning first.
    public static int MAX_DISTANCE_FROM_DRIVER_TO_CUSTOMER = 300;

    // 1 shows the location bookmarks on the home map, -1 hides them.
    public static int SHOW_LOCATION_BOOKMARK = 1;

    // Number of GPS fixes uploaded in one batch during a journey; 0 or less turns the upload off.
    public static int BLOCK_LOCATIONS_HISTORY = 10;

    // Web service timeouts: connecting, and waiting for data.
    public static int TIME_OUT_CONNECTION = 15000;
    public static int TIME_OUT_SOCKET = 30000;
}
