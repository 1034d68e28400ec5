/*
 * Runs the in-trip map screen for a driver carrying a customer: it follows GPS fixes, draws the
 * driven route as one blue polyline, keeps a running distance and fare, and hands over to the
 * payment screen when the driver finishes. Each accepted fix goes from onLocationChanged to
 * ProcessNewLocation, which either buffers it in the shared applicationData.wayPoints list or asks
 * GoogleAPI for a road route; DriverUpdateRouteTask then appends route points or buffered points
 * to the polyline. Background tasks, mostly kept to one at a time by a handle field that is nulled
 * when they end, save the polyline locally as an incomplete journey, recompute distance and fare,
 * and upload route points and raw GPS history through WebService. Fixes are ignored until onResume
 * has run checkIncompleteJourney, which rebuilds a saved route or seeds a new one.
 */
package com.valsabex.driver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valsabex.driver.ServerMessage.ServerMessage;
import com.valsabex.driver.WebService.BaseResult;
import com.valsabex.driver.WebService.DriverUploadGPSLocationsHistoryRequest;
import com.valsabex.driver.WebService.DriverUploadJourneyHistoryRequest;
import com.valsabex.driver.WebService.GPSLocationHistory;
import com.valsabex.driver.WebService.LatLngPoint;
import com.valsabex.driver.WebService.PaymentMethodsResult;
import com.valsabex.driver.WebService.WebService;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.GoogleAPI;
import com.valsabex.driver.entity.IncompleteJourney;
import com.valsabex.driver.util.ConstantVariable;
import com.valsabex.driver.util.utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Journey state lives in the polyline on the map, in the shared wayPoints buffer of fixes not yet
 * drawn, and in index fields that record how much of the polyline has been counted for distance or
 * uploaded. A fix is first buffered, then appended in bulk, then counted and uploaded later by
 * tasks that read the same polyline point list.
 */
public class DriverJourneyActivity extends MapBaseActivity {
    /**
     * Finish button; it starts hidden and is shown only once a first fix is drawn or a saved
     * journey is restored.
     */
    private Button btnFinish;
    ImageButton centerMapImageButton;
    /**
     * Start of the journey and first polyline point; ProcessNewLocation sets it from a fix only
     * while it is still null, and a restored journey takes it from the first saved point.
     */
    private LatLng departurePosition;
    /**
     * Where the customer expects to go, from the booking, a long press or a typed address; while
     * it is null, bounds mode fits the drawn route instead of driver plus destination.
     */
    private LatLng destinationLatLng;
    private TextView journeyDistanceTextView;
    private TextView journeyFareTextView;
    /**
     * Set only when Finish is confirmed; while it is non-null ProcessNewLocation ignores every
     * fix, so the route stops growing.
     */
    private Marker markerDestinationPosition;
    private Marker markerDeparturePosition;
    /**
     * Pin for destinationLatLng; it is removed and added again each time the destination changes,
     * so only one exists.
     */
    private Marker markerExpectedDestinationPosition;
    /**
     * Camera mode: false follows the driver at zoomLevel with the GPS bearing, true keeps driver
     * plus destination, or the whole route, in view. Each bounds fit that throws resets it to
     * false.
     */
    private boolean typeMapBound = false;
    /**
     * Index of the last polyline point already added into totalDistanceInMeter, so
     * updateDistanceAndFare measures only newer segments; it is reset to 0 together with the total
     * when a saved journey is reloaded.
     */
    private int intLastPolyPointUpdatedPolyline = 0;
    private Polyline polyLine;
    /**
     * Follow-mode zoom; ProcessNewLocation copies the camera's current zoom into it on each
     * processed fix, so a zoom the driver sets by hand is kept.
     */
    private float zoomLevel = ConstantVariable.ZOOM_LEVEL_DEFAULT;
    private Marker markerDriverPosition;
    /**
     * Latest processed fix. It is the same object handed to the route task, so when that task
     * moves its location onto the polyline end, this field moves too.
     */
    private Location driverLocation;
    private String customerName;
    private LatLng driverPosition;
    /**
     * Departure address found for this trip; getDepartureAddress fills it six seconds after the
     * first fix when a lookup gave a non-empty address, and the finish step uses it when
     * applicationData.beginJourneyAddress is empty.
     */
    private String strBeginJourneyAddress = "";
    /**
     * Fix last sent to the server by UpdateCurrentLocationToServer; its time throttles those
     * reports and its position decides when the current address is looked up again.
     */
    private Location lastLocationUpdated;
    /**
     * Where the polyline currently ends: the origin of the next route request, the reference for
     * the MIN_DISTANCE_TO_UPDATE_ROUTE check and the start time for calculateSpeed. It moves only
     * when points are actually appended.
     */
    private Location lastLocationUpdatedPolyline;
    /**
     * Raw accepted fixes waiting to be uploaded in blocks by DriverUploadGPSLocationsHistoryTask;
     * created on the first fix that moves far enough.
     */
    private List<Location> locationsHistory;
    /**
     * When false the distance and fare panel is hidden and its text views are never looked up, so
     * every place that writes them checks isLimo first.
     */
    private boolean isLimo = true;
    /**
     * Tariff from AppSetting, in the same unit as totalFareVnd: a flag-down amount, a per-km price
     * from basicPriceFromKm, and a second per-km price past extendPriceFromKm; see
     * calculateTaxiFare.
     */
    private double flagDownPrice = 0.0;
    private double basicPrice = 0.0;
    private double basicPriceFromKm = 0.0;
    private double extendPrice = 0.0;
    private double extendPriceFromKm = 0.0;
    /**
     * Running totals: metres summed by updateDistanceAndFare, and the km and fare that
     * calculateTaxiFare derives from them.
     */
    private double totalDistanceInMeter = 0.0;
    private double totalDistanceInKm = 0.0;
    private double totalFareVnd = 0.0;
    /**
     * Metres of accepted movement since the last fare and upload round; DriverUpdateRouteTask
     * starts those tasks only once this reaches MIN_DISTANCE_TO_UPDATE_DISTANCE_FARE, then zeroes
     * it.
     */
    private float distanceUpdateDistanceAndFare = 0.0f;
    /**
     * Set once the delayed finish runnable has completed its work, so a later confirm neither
     * moves the end marker nor runs the hand-over again.
     */
    private boolean finishJourneyClicked = false;
    /**
     * Number of route-worthy fixes seen while a route request was still running; once it passes 8
     * that request is cancelled and the buffered way points are drawn straight away.
     */
    private int maxTimesWait = 0;
    /**
     * True for the first route-worthy fix after onResume, which draws buffered way points directly
     * instead of waiting for a route request.
     */
    private boolean isResume = false;
    private long requestID;
    /**
     * Gate for onLocationChanged: false from the start of onResume until checkIncompleteJourney
     * has rebuilt or seeded the journey, so fixes are not mixed into a half-done restore.
     */
    private boolean isCheckIncompleteJourney = false;
    /**
     * On-screen debug text, built only when isDebug; onLocationChanged trims it once it passes 400
     * characters.
     */
    private String log_debug = "";
    private boolean isDebug = false;
    private String destinationAddress;
    private EditText edt;//dialog edittext fill destination address
    /**
     * How many raw fixes are gathered before a GPS history upload starts; a value of zero or below
     * turns collection off in ProcessNewLocation.
     */
    private int blockLocationsHistory = ConstantVariable.BLOCK_LOCATIONS_HISTORY;
    /**
     * Dot markers in the order they were added, so addDotMarker can remove the oldest; recreated
     * empty on each onResume.
     */
    List<Marker> markerList;

    /**
     * A long press sets the expected destination to the pressed point and switches to bounds mode
     * showing driver and destination together.
     */
    private GoogleMap.OnMapLongClickListener onMapLongClickListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            destinationLatLng = latLng;
            if (destinationLatLng != null) {
                addExpectedDestinationPositionMarker();
                // The 54 is padding in pixels around the box; driverPosition must already be set,
                // which holds once a first fix or a restored journey has been processed.
                LatLngBounds bounds = LatLngBounds.builder().include(driverPosition).include(destinationLatLng).build();
                try {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 54));
                    typeMapBound = true;
                } catch (Exception ex) {
                    // A bounds fit can throw, for example before the map view has a size; the
                    // camera then simply zooms on the driver and goes back to follow mode.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                    typeMapBound = false;
                }
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                typeMapBound = false;
            }
        }
    };

    /**
     * Handles for the background tasks. Each doubles as a one-at-a-time lock: code mostly starts a
     * task only while its field is null, and the task's onPostExecute or onCancelled sets the
     * field back to null.
     */
    DriverUpdateRouteTask driverUpdateRouteTask;
    DriverUpdateIncompleteJourneyTask driverUpdateIncompleteJourneyTask;
    DriverUpdateDistanceAndFareTask driverUpdateDistanceAndFareTask;
    DriverUploadJourneyHistoryTask driverUploadJourneyHistoryTask;
    GetValidPaymentMethodsTask getValidPaymentMethodsTask;
    private TextView tv_debug;

    /**
     * All handles start null, meaning no task of that kind is running.
     */
    public DriverJourneyActivity() {
        driverUpdateRouteTask = null;
        driverUpdateIncompleteJourneyTask = null;
        driverUpdateDistanceAndFareTask = null;
        driverUploadJourneyHistoryTask = null;
        getValidPaymentMethodsTask = null;
    }

    /**
     * Builds the screen once: keeps the display on during the trip, hides the action bar, wires
     * every button and shows the loading indicator. Map and journey state are set up later in
     * onResume, which runs after this and again on every return to the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driverjourney);
        // keep the device screen ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // turn off action bar
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        //listeners
        addListenerOnCenterMapImageButton();
        addListenerOnCheckNetworkImageButton();
        addListenerOnDestinationAddressButton();
        addListenerOnCustomerButton();
        // Finish is wired last; it stays hidden until a position is known.
        addListenerOnFinishJourneyButton();
        //show progress
        showProgress(getString(R.string.circle_progress_loading_text));

        // Debug text view; onResume hides it unless applicationData.showLog is set.
        tv_debug = (TextView) findViewById(R.id.tv_debug);

    }

    /**
     * Rebuilds journey state each time the screen returns. The order matters: initialVariables
     * must load isLimo and the tariff before the fare panel is set up, and checkIncompleteJourney
     * needs the map, the settings and any saved route before it opens the gate that lets
     * onLocationChanged work.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Fresh dot list; dots already on the map from an earlier resume are no longer tracked for
        // removal.
        markerList = new ArrayList<Marker>();

        // Registers this screen as the current map screen; onPause clears that registration again.
        ValsaBexDriverApp.setCurrentMapBaseActivity(this);
        // get map
        isCheckIncompleteJourney = false;
        setUpMapIfNeeded();
        initialVariables();
        if (isLimo) {
            // The text views are looked up only on the first resume. The fare starts at the
            // flag-down price because calculateTaxiFare charges exactly that for any distance
            // under basicPriceFromKm.
            if (journeyDistanceTextView == null) {
                journeyDistanceTextView = (TextView) findViewById(R.id.tv_km_distance_value);
                journeyDistanceTextView.setText("0");
            }
            if (journeyFareTextView == null) {
                journeyFareTextView = (TextView) findViewById(R.id.tv_thousand_fare_value);
                try {
                    // If formatting fails the fare view keeps whatever text it already had.
                    journeyFareTextView.setText(utils.fareThousandFormat(flagDownPrice));
                } catch (Exception e) {
                }
            }
        } else {
            // Taxi mode without a meter: the whole distance and fare panel is hidden.
            View rl_limo_show_calculation = findViewById(R.id.rl_limo_show_calculation);
            rl_limo_show_calculation.setVisibility(View.INVISIBLE);
        }
        if (ValsaBexDriverApp.applicationData != null) {
            // While this screen is up the driver counts as busy.
            ValsaBexDriverApp.applicationData.isDriverFree = false;
            // The way-point buffer must exist before any fix is processed, since several methods
            // call size() on it without a null check.
            if (ValsaBexDriverApp.applicationData.wayPoints == null) {
                ValsaBexDriverApp.applicationData.wayPoints = new ArrayList<LatLng>();
            }
            // Nothing in memory, so loadIncompleteJourneyInfo is asked for a saved journey before
            // checkIncompleteJourney reads applicationData.incompleteJourney.
            if (ValsaBexDriverApp.applicationData.incompleteJourney == null || ValsaBexDriverApp.applicationData.incompleteJourney.size() == 0) {
                IncompleteJourney incompleteJourney = new IncompleteJourney();
                incompleteJourney.loadIncompleteJourneyInfo();
            }
        }
        setCustomerInfo();

        // Must come after the map and settings are ready; it is also what reopens the location
        // gate.
        checkIncompleteJourney();
        // The next route-worthy fix will draw buffered points directly.
        isResume = true;
        // Re-enable GPS history collection at the configured block size.
        blockLocationsHistory = ConstantVariable.BLOCK_LOCATIONS_HISTORY;
        // Debug overlay and log building only when showLog is on; isDebug is only ever switched on
        // here.
        if (!ValsaBexDriverApp.applicationData.showLog) {
            tv_debug.setVisibility(View.INVISIBLE);
        } else {
            isDebug = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the current map screen registration made in onResume.
        ValsaBexDriverApp.setCurrentMapBaseActivity(null);
    }

    @Override
    public void onBackPressed() {
        //Just disable back button
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onServerMessageReceived(ServerMessage serverMessage) {
        super.onServerMessageReceived(serverMessage);
    }

    //Location's GPS change
    @Override
    public void onLocationChanged(Location location) {
        // Fixes are ignored until checkIncompleteJourney has run. Afterwards a fix that passes
        // utils.isGoodLocation against the polyline end is processed when it is more than
        // MIN_TIME_TO_UPDATE_ROUTE newer than driverLocation, otherwise it is only shown as a dot:
        // gray for too soon, red for an implausible speed, yellow for poor accuracy. The very
        // first fix, with driverLocation still null, is processed without checks. Then the GPS-off
        // warning is checked, the position is reported to the server and a debug line is added.
        if (isCheckIncompleteJourney) {
            if (driverLocation != null && location != null) {
                if (utils.isGoodLocation(location, lastLocationUpdatedPolyline)) {
                    LatLng driverLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    if (markerDriverPosition != null) {
                        AnimateDriverMarker(markerDriverPosition, driverLatLng);
                    }
                    // A restored journey gives driverLocation time 0, so the first real fix after
                    // a restore passes this check with its full timestamp.
                    long timeDelta = location.getTime() - driverLocation.getTime();
                    if (timeDelta > ConstantVariable.MIN_TIME_TO_UPDATE_ROUTE) {
                        //Tot
                        ProcessNewLocation(location, true);
                    } else {
                        // Good but too soon after the last processed fix: shown as a gray dot, not
                        // added to the route.
                        addDotMarker(location, "graydot");
                        if (isDebug)
                            log_debug += ". Qua ngan";//Bo qua vi di chuyen qua ngan
                    }
                } else {
                    // Rejected by isGoodLocation. The accuracy is truncated, so anything under 1 m
                    // becomes 0 and is treated like a poor value, falling to the yellow dot.
                    int accuracyDelta = (int) location.getAccuracy();
                    if (accuracyDelta != 0 && accuracyDelta <= ConstantVariable.MAX_LOCATION_ACCURACY_VALIDATE) {
                        LatLng driverLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        if (markerDriverPosition != null) {
                            AnimateDriverMarker(markerDriverPosition, driverLatLng);
                        }
                        float speed = location.getSpeed();
                        // getSpeed is in metres per second, so 0.5 means nearly standing still;
                        // such fixes, and ones at or above MAX_SPEED_VALIDATE, get a red dot.
                        if (speed <= 0.5 || speed >= ConstantVariable.MAX_SPEED_VALIDATE) {
                            addDotMarker(location, "reddot");
                            if (isDebug)
                                log_debug += ". Sai toc do";//Bo qua vi toc do chenh lech
                        } else {
                            if (isDebug)
                                log_debug += ". Bo qua ko ro";
                        }
                    } else {
                        // Accuracy missing or above MAX_LOCATION_ACCURACY_VALIDATE: yellow dot,
                        // and the taxi icon is not moved.
                        addDotMarker(location, "yellowdot");
                        if (isDebug)
                            log_debug += ". Sai so";
                    }
                }
                //Check if gps is deactive
                if ((mDialog == null || !mDialog.isShowing()) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    //Show alert dialog GPS is OFF
                    //notification by sound
                    notificationBySound();
                    // Shown only when no dialog is already up, so repeated fixes while GPS is off
                    // do not stack dialogs.
                    openAlertConnectionDialog(getString(R.string.no_gps_header), getString(R.string.no_gps_content));
                } else {
                    // Once GPS is back on, the next fix closes the open dialog.
                    if (mDialog != null && mDialog.isShowing()) {
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            //dismiss dialog
                            mDialog.dismiss();
                        }
                    }
                }
            } else {
                // First fix of a fresh journey: processed without any quality check so the taxi,
                // departure marker and route can be placed.
                if (driverLocation == null && location != null) {
                    ProcessNewLocation(location, true);
                    showProgress("");
                }
            }
            //Thong bao vi tri ve server
            UpdateCurrentLocationToServer(location);
            if (isDebug) {
                //Khong qua 400 ky tu
                if (log_debug.length() > 400) {
                    // Past 400 characters the log is cut back to the first GPS entry found from
                    // position 150 on, keeping the newer lines; when no such entry exists the log
                    // is left whole.
                    int index = log_debug.indexOf("GPS", 150);
                    if (index > 0) {
                        log_debug = log_debug.substring(index, log_debug.length());
                    }
                }
                int accuracy = (int)location.getAccuracy();
                // Speed is shown in km/h: 12.5 m/s times 3.6 displays as 45.
                int speed = (int)(location.getSpeed() * 3.6);
                int bearing = (int)(location.getBearing());
                log_debug += "\nGPS- A:" + accuracy + "; S:" + speed + "; B:" + bearing;
                tv_debug.setText(log_debug);
            }
        }//End if isCheckIncompleteJourney
    }

    //Initial variables
    private void initialVariables() {
        // Copies the booking and tariff into fields. Without a current AppSetting the tariff keeps
        // its earlier values, zero on a first run, and isLimo stays true.
        requestID = ValsaBexDriverApp.applicationData.requestID;
        customerName = ValsaBexDriverApp.applicationData.customerName;
        strBeginJourneyAddress = ValsaBexDriverApp.applicationData.customerSetPickupAddress;
        destinationAddress = ValsaBexDriverApp.applicationData.customerSetDestinationAddress;
        AppSetting appSetting = AppSetting.getCurrent();
        if (appSetting != null) {
            flagDownPrice = appSetting.flagDownPrice;
            basicPrice = appSetting.basicPrice;
            basicPriceFromKm = appSetting.basicPriceFromKm;
            extendPrice = appSetting.extendPrice;
            extendPriceFromKm = appSetting.extendPriceFromKm;
            isLimo = appSetting.IsLimo;
        }
    }

    //Set up map is needed
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                //hook event
                UiSettings mSetting = mMap.getUiSettings();

                // The map is fetched and configured only on the first resume; later resumes keep
                // the same GoogleMap and its long-press listener. If getMap gives null, mMap stays
                // null and checkIncompleteJourney skips all map work while still opening the
                // location gate.
                mSetting.setCompassEnabled(false);
                mSetting.setZoomControlsEnabled(true);
                //Long click to set destination
                mMap.setOnMapLongClickListener(onMapLongClickListener);
            }
        }
    }

    //Check incomplete journey
    private void checkIncompleteJourney() {
        // Either restores a journey saved before the screen was last left, or seeds a new saved
        // journey at the latest known location, then shows any customer destination. The location
        // gate is opened at the end in every case, including when a step throws, so a failed
        // restore does not stop location handling.
        try {
            if (mMap != null) {
                // Initialize polyLine for driving route
                if (polyLine == null) {
                    // The route polyline is created once and reused by every later append.
                    PolylineOptions polylineOpts = new PolylineOptions();
                    polylineOpts.width(5);
                    polylineOpts.color(Color.BLUE);
                    polyLine = mMap.addPolyline(polylineOpts);
                }
                //Find any incomplete journey
                ArrayList<LatLng> incompleteJourneyLatLngs = ValsaBexDriverApp.applicationData.incompleteJourney;
                if (incompleteJourneyLatLngs != null && incompleteJourneyLatLngs.size() > 0) {
                    // A copy is drawn, because the shared list is cleared a few lines further
                    // down.
                    List<LatLng> polyPoints = new ArrayList<LatLng>();
                    polyPoints.addAll(incompleteJourneyLatLngs);
                    //add driving route
                    polyLine.setPoints(polyPoints);
                    // Distance is recounted from scratch over the restored points: three saved
                    // points 400 m apart give 0.8 km and the matching fare.
                    intLastPolyPointUpdatedPolyline = 0;
                    totalDistanceInMeter = 0.0;
                    updateDistanceAndFare(polyPoints);
                    //Update total distance and fare
                    if (isLimo) {
                        journeyDistanceTextView.setText(utils.decimalFormat(totalDistanceInKm, "#.#"));
                        journeyFareTextView.setText(utils.fareThousandFormat(totalFareVnd));
                    }

                    // First saved point is the departure, last is where the driver was.
                    departurePosition = incompleteJourneyLatLngs.get(0);
                    driverPosition = incompleteJourneyLatLngs.get(incompleteJourneyLatLngs.size() - 1);
                    strBeginJourneyAddress = ValsaBexDriverApp.applicationData.beginJourneyAddress;
                    //Construct driver location
                    driverLocation = new Location("fused");
                    driverLocation.setLatitude(driverPosition.latitude);
                    driverLocation.setLongitude(driverPosition.longitude);
                    // A constructed fix at the last saved point with time 0, used as
                    // driverLocation and as both last-updated references until real GPS arrives;
                    // the zero time lets the first real fix pass the time check in
                    // onLocationChanged.
                    driverLocation.setTime(0);
                    //Set lastLocationUpdated
                    lastLocationUpdated = driverLocation;
                    //Set last location updated in polyline
                    lastLocationUpdatedPolyline = driverLocation;

                    //Construct departure location
                    Location departureLocation = new Location("fused");
                    departureLocation.setLatitude(departurePosition.latitude);
                    departureLocation.setLongitude(departurePosition.longitude);
                    departureLocation.setTime(0);
                    //Add departure position maker
                    addDeparturePositionMarker(departureLocation);
                    // Markers and buttons appear at once, without waiting for a fix.
                    addDriverMapMarker();
                    //Show center map button
                    centerMapImageButton.setVisibility(View.VISIBLE);
                    //Show Finish Button
                    btnFinish.setVisibility(View.VISIBLE);
                    showProgress("");
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                    // A restored journey starts in follow mode.
                    typeMapBound = false;
                    //Remove incomplete journey
                    ValsaBexDriverApp.applicationData.incompleteJourney.clear();
                } else {
                    // No saved route: the journey is seeded with the latest known location as its
                    // only point, saved with the current upload index.
                    if (ValsaBexDriverApp.applicationData != null && ValsaBexDriverApp.applicationData.latestLocation != null) {
                        Location lastLocation = ValsaBexDriverApp.applicationData.latestLocation;
                        LatLng lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, zoomLevel), 100, null);
                        List<LatLng> beginPosition = new ArrayList<LatLng>();
                        beginPosition.add(lastLatLng);
                        IncompleteJourney incompleteJourney = new IncompleteJourney();
                        incompleteJourney.updateIncompleteJourney(beginPosition, ValsaBexDriverApp.applicationData.intLastUpdatedJourneyHistory);
                    }
                }
                //Get expected destination location
                getExpectedDestinationLocation();
            }
        } catch (Exception ex) {
            // The gate opens whether or not the restore succeeded.
            isCheckIncompleteJourney = true;
        }
        isCheckIncompleteJourney = true;
    }

    //Set customer name
    private void setCustomerInfo() {
        // With no customer name the layout's text is left as it is.
        if (customerName != null && !customerName.equals("")) {
            TextView tv_customer_name = (TextView) findViewById(R.id.tv_customer_name);
            tv_customer_name.setText(getString(R.string.customer_name_header) + " " + customerName);
        }
    }


    //add a listener to center map button
    public void addListenerOnCenterMapImageButton() {
        // The button toggles the camera mode. From bounds mode it goes back to following the
        // driver, turned to the GPS bearing. From follow mode it fits driver and destination, or
        // with no destination the whole drawn route; an empty route only flips the mode without
        // moving the camera. It starts hidden because a click reads driverPosition and
        // driverLocation.
        centerMapImageButton = (ImageButton) findViewById(R.id.ibtn_center_map);
        centerMapImageButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        centerMapImageButton.setBackgroundColor(Color.TRANSPARENT);
        centerMapImageButton.setVisibility(View.INVISIBLE);

        centerMapImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (typeMapBound) {
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(driverPosition).zoom(zoomLevel).bearing(driverLocation.getBearing()).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    typeMapBound = false;
                } else {
                    if (destinationLatLng != null) {
                        // Driver plus destination with 54 px padding; a throwing fit falls back to
                        // follow mode.
                        LatLngBounds bounds = LatLngBounds.builder().include(driverPosition).include(destinationLatLng).build();
                        try {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 54));
                            typeMapBound = true;
                        } catch (Exception ex) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                            typeMapBound = false;
                        }
                    } else {
                        if (polyLine != null) {
                            // No destination: the box is built from every drawn route point.
                            List<LatLng> points = polyLine.getPoints();
                            if (points.size() > 0) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (LatLng latLng : points) {
                                    builder.include(latLng);
                                }
                                LatLngBounds bounds = builder.build();
                                try {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 54));
                                    typeMapBound = true;
                                } catch (Exception ex) {
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                                    typeMapBound = false;
                                }
                            } else {
                                typeMapBound = true;
                            }
                        }
                    }
                }
            }
        });
    }

    //add a listener to check network connection button
    public void addListenerOnCheckNetworkImageButton() {
        // Starts hidden; a tap only shows a network-failure toast.
        ibtn_check_network = (ImageButton) findViewById(R.id.ibtn_check_network);
        ibtn_check_network.setVisibility(View.INVISIBLE);

        ibtn_check_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //Toast Network connection fail
                showToast(getString(R.string.network_connection_fail), true);
            }
        });
    }

    //add a listener to destination address button
    public void addListenerOnDestinationAddressButton() {
        // Opens a dialog for typing the destination address, geocodes it and frames driver and
        // destination.
        final Button btnDestinationAddress = (Button) findViewById(R.id.btn_des_address);
        btnDestinationAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DriverJourneyActivity.this);
                builder.setTitle(getString(R.string.dialog_des_address));

                edt = new EditText(DriverJourneyActivity.this);
                // Input is capped at 100 characters.
                edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                edt.setHint(getString(R.string.edt_des_address_hint));
                builder.setView(edt);

                // The listener here does nothing; the real handler is attached to the button after
                // show() below.
                builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setNegativeButton(R.string.btn_tiny_cancel, null);

                final AlertDialog dialog = builder.create();
                dialog.show();
                // Replacing the button's click listener after show() stops the dialog from closing
                // by itself; it is dismissed only when text was entered, so a blank confirm leaves
                // it open.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String strDestinationAddress = edt.getText().toString().trim();
                        if (strDestinationAddress.length() > 0) {
                            destinationAddress = strDestinationAddress;
                            // Geocoding runs on this thread and sets destinationLatLng only on a
                            // match; with no match any earlier destination stays and is framed
                            // again.
                            getDestinationLocationFromAddress();
                            if (destinationLatLng != null) {
                                //Draw expected destination
                                addExpectedDestinationPositionMarker();
                                LatLngBounds bounds = LatLngBounds.builder().include(driverPosition).include(destinationLatLng).build();
                                try {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 54));
                                    typeMapBound = true;
                                } catch (Exception ex) {
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                                    typeMapBound = false;
                                }
                            } else {
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                                typeMapBound = false;
                            }
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    //add a listener on customer button
    public void addListenerOnCustomerButton() {
        // A tap only shows a toast.
        Button btnCustomer = (Button) findViewById(R.id.btn_customer);
        btnCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showToast(getString(R.string.function_not_complete), true);
            }
        });
    }


    //add a listener on finish journey button
    public void addListenerOnFinishJourneyButton() {
        // Finishing takes two steps. Pressing the button starts the payment-method fetch and
        // flushes pending GPS history at once, even if the driver then cancels. Confirming places
        // the end marker, which stops ProcessNewLocation, and seven seconds later a runnable
        // appends the remaining way points, finalises distance and fare, uploads the route, stores
        // the end data in applicationData and moves to DriverCollectPaymentActivity.
        btnFinish = (Button) findViewById(R.id.btn_finish_journey);
        btnFinish.setVisibility(View.INVISIBLE);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //On POS find the payment methods driver can be used
                DriverJourneyActivity.this.CallGetValidPaymentMethodsTask(); //(2)
                //Upload GPS location history
                if (locationsHistory != null && locationsHistory.size() > 0){
                    // Pending raw fixes are sent now rather than waiting for a full block.
                    DriverUploadGPSLocationsHistoryTask driverUploadGPSLocationsHistoryTask = new DriverUploadGPSLocationsHistoryTask();
                    driverUploadGPSLocationsHistoryTask.execute((Void) null);
                }
                //Finish Journey Message
                AlertDialog.Builder adb = new AlertDialog.Builder(DriverJourneyActivity.this);
                adb.setTitle(" ");
                adb.setIcon(R.drawable.logo);
                adb.setMessage(getString(R.string.driver_clicked_finish_button_msg));
                adb.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // draw destination position and complete journey semi-automatically, progress drawing
                        showProgress(getString(R.string.circle_progressing_text));
                        //Remove marker expected destination position, but store the expected position
                        if (markerExpectedDestinationPosition != null) {
                            // Only the pin is removed; destinationLatLng itself is kept.
                            markerExpectedDestinationPosition.remove();
                        }
                        //add destination position marker
                        if (!finishJourneyClicked) {
                            if (markerDestinationPosition != null) {
                                markerDestinationPosition.remove();
                            }
                            // The end point is the last buffered way point when there is one,
                            // since the buffer holds fixes newer than the polyline end; otherwise
                            // the current driverPosition is used.
                            int countWayPoints = ValsaBexDriverApp.applicationData.wayPoints.size();
                            if (countWayPoints > 0) {
                                driverPosition = ValsaBexDriverApp.applicationData.wayPoints.get(countWayPoints - 1);
                                driverLocation.setLatitude(driverPosition.latitude);
                                driverLocation.setLongitude(driverPosition.longitude);
                            }
                            // Also removes the taxi marker, starts the end-address lookup and, by
                            // making markerDestinationPosition non-null, stops all further route
                            // building from fixes.
                            addDestinationPositionMarker();
                        }
                        //wait, then draw polyline, update incomplete journey and distance and price and upload journey
                        mHandler.postDelayed(new Runnable() {
                            // Runs 7 s after confirm, which leaves time for the 6 s address check
                            // started by addDestinationPositionMarker to store endJourneyAddress
                            // first.
                            public void run() {
                                try {
                                    // A second confirm queues its own runnable; if the first
                                    // already completed, this flag makes it do nothing.
                                    if (!finishJourneyClicked) {
                                        // Remaining buffered way points, or the end position when
                                        // there are none, are appended so the final distance
                                        // covers the whole trip.
                                        List<LatLng> polyPoints = polyLine.getPoints();
                                        int countWayPoints = ValsaBexDriverApp.applicationData.wayPoints.size();
                                        if (countWayPoints > 0) {
                                            polyPoints.addAll(ValsaBexDriverApp.applicationData.wayPoints);
                                        } else {
                                            polyPoints.add(driverPosition);
                                        }

                                        polyLine.setPoints(polyPoints);
                                        // Counts only segments after
                                        // intLastPolyPointUpdatedPolyline, so earlier distance is
                                        // not added twice.
                                        updateDistanceAndFare(polyPoints);
                                        //Update total distance and fare
                                        if (isLimo) {
                                            journeyDistanceTextView.setText(utils.decimalFormat(totalDistanceInKm, "#.#"));
                                            journeyFareTextView.setText(utils.fareThousandFormat(totalFareVnd));
                                        }

                                        //update journey history
                                        if (driverUploadJourneyHistoryTask != null) {
                                            // Calling onCancelled directly clears the handle, so a
                                            // fresh upload can start and send every point from the
                                            // last uploaded index.
                                            driverUploadJourneyHistoryTask.onCancelled();
                                        }
                                        driverUploadJourneyHistoryTask = new DriverUploadJourneyHistoryTask();
                                        driverUploadJourneyHistoryTask.execute(polyPoints);
                                        //Delete backup journey
                                        IncompleteJourney incompleteJourney = new IncompleteJourney();
                                        // The journey is complete, so the local backup is removed.
                                        incompleteJourney.deleteFileUpdatedIncompleteJourney();
                                        //set total price, distance, end location, finish time,...
                                        if (ValsaBexDriverApp.applicationData != null) {
                                            ValsaBexDriverApp.applicationData.endJourneyPosition = driverPosition;//(0)
                                            ValsaBexDriverApp.applicationData.totalDistance =  totalDistanceInKm;//(1)

                                            double totalFare = 0;
                                            //Giam sai so tinh phi: xoa 3 so cuoi
                                            try {
                                                // The fare is rounded to whole thousands: pattern
                                                // ### keeps no decimals and DecimalFormat rounds
                                                // half-even, so 27,650 becomes 27.65, then 28, then
                                                // 28,000, while 26,500 becomes 26,000.
                                                DecimalFormat formatter = new DecimalFormat("###");
                                                String strFareInThousands = formatter.format(totalFareVnd/1000);
                                                totalFare = Double.parseDouble(strFareInThousands)*1000;
                                            }
                                            catch (Exception ex){
                                                // If formatting or parsing fails the unrounded fare
                                                // is kept.
                                                totalFare = totalFareVnd;
                                            }
                                            ValsaBexDriverApp.applicationData.totalFare = totalFare; //(2)
                                            // An empty departure address is filled from, in order,
                                            // the customer's pickup address, the address found for
                                            // the first fix, and the current addressStr.
                                            if (ValsaBexDriverApp.applicationData.beginJourneyAddress.equals("")) {
                                                //fall back to another known address for beginJourneyAddress
                                                if(!ValsaBexDriverApp.applicationData.customerSetPickupAddress.equals("")) {
                                                    ValsaBexDriverApp.applicationData.beginJourneyAddress = ValsaBexDriverApp.applicationData.customerSetPickupAddress; //(3)
                                                }
                                                else if (!strBeginJourneyAddress.equals("")){
                                                    ValsaBexDriverApp.applicationData.beginJourneyAddress = strBeginJourneyAddress; //(3)
                                                }
                                                else {
                                                    ValsaBexDriverApp.applicationData.beginJourneyAddress = addressStr; //(3)
                                                }
                                            }
                                        }
                                        showProgress("");
                                        //remove incomplete journey positions
                                        if (ValsaBexDriverApp.applicationData.incompleteJourney != null){
                                            ValsaBexDriverApp.applicationData.incompleteJourney.clear();
                                        }
                                        //remove wayPoints
                                        // A route request still running would read them when it
                                        // ends, so it is cancelled first.
                                        if (driverUpdateRouteTask != null) {
                                            driverUpdateRouteTask.cancel(true);
                                        }
                                        // The buffer becomes null here;
                                        // insertLocationIntoWayPoints and onResume create it again
                                        // if needed.
                                        ValsaBexDriverApp.applicationData.wayPoints = null;
                                        //clear map
                                        if (mMap != null) {
                                            // The polyline and every marker go away with the
                                            // clear.
                                            mMap.clear();
                                        }
                                        // Set only after every step above succeeded; an exception
                                        // before this leaves it false, so confirming Finish again
                                        // redoes the whole step.
                                        finishJourneyClicked = true;
                                        //Open DriverCollectPayment screen
                                        Intent intent = new Intent(getApplicationContext(), DriverCollectPaymentActivity.class);
                                        // The flags allow starting from the application context
                                        // and clear screens above the payment screen if it is
                                        // already in the stack; finish() then closes this screen.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        finish();
                                    } //End if
                                } catch (Exception ex) {
                                    // The driver is told, and Finish can be pressed again.
                                    showProgress("");
                                    // The failure text is shown to the driver together with the
                                    // exception.
                                    showToast(getString(R.string.error_msg) + " " + ex, true);
                                }
                            }
                        }, 7000);
                    }
                });
                // Cancel only closes the dialog; the payment fetch and GPS upload started by the
                // press keep running.
                adb.setNeutralButton(getString(R.string.btn_tiny_cancel), null);
                adb.create().show();
            }
        });
    }

    //Process a new driver location and update the driving route
    private void ProcessNewLocation(Location location, boolean isGetCurrentAddress) {
        // only process new location when driving
        if (markerDestinationPosition == null && mMap != null && location != null) {
            // Core step for a fix, skipped once the end marker exists. A fix more than
            // MIN_DISTANCE_TO_UPDATE_ROUTE from the polyline end is buffered and either drawn
            // directly or sent for a route request, joins the GPS history and may trigger a
            // departure-address lookup; a shorter move is only buffered when it exceeds half the
            // accuracy limit. The first fix also sets the departure, markers, buttons and first
            // polyline point.
            driverLocation = location;
            //update drivers
            driverPosition = new LatLng(location.getLatitude(), location.getLongitude());
            //New position, update route from client to update driver position
            if (lastLocationUpdatedPolyline != null) {
                // Keeps whatever zoom the driver has set, then repositions the camera for this
                // fix.
                zoomLevel = mMap.getCameraPosition().zoom;
                //bound map
                boundMap();
                // Straight-line metres from the polyline end to this fix; it decides whether the
                // move counts and is also passed to the route task as GPSDistance.
                float updatedDistancePolyline = calculateDistanceBetween(lastLocationUpdatedPolyline, location);
                if (updatedDistancePolyline > ConstantVariable.MIN_DISTANCE_TO_UPDATE_ROUTE) {
                    // A counted move: green dot, and its distance is added to the fare counter.
                    addDotMarker(location, "greendot");
                    if (isDebug)
                        log_debug += ". Lay";
                    //Tong khoang cach thay doi tu lan cap nhat gia tien truoc
                    distanceUpdateDistanceAndFare += updatedDistancePolyline;
                    //driving route, update driving route
                    // Doi qua lau ko nhan them dc route, bo qua
                    if (maxTimesWait > 8 && driverUpdateRouteTask != null) {
                        // The route task has been waiting for more than 8 fixes: it is cancelled
                        // and the buffered points are drawn now. Its handle is cleared only when
                        // onCancelled runs later, so below this same fix already counts as one new
                        // wait.
                        driverUpdateRouteTask.cancel(true);
                        maxTimesWait = 0;
                        //Add theo huong di chuyen ma ko can biet khoang cach
                        addGPSPointsIntoPolyLine(location);
                    }
                    // First counted fix after a resume: the buffer is drawn directly, and this fix
                    // itself is not put into wayPoints on this path.
                    if (isResume) {
                        isResume = false;
                        //Add theo huong di chuyen ma ko can biet khoang cach
                        addGPSPointsIntoPolyLine(location);
                    } else {
                        // Only one route request at a time; while one runs, fixes pile up in
                        // wayPoints and maxTimesWait counts them.
                        if (driverUpdateRouteTask == null) {
                            if (isDebug)
                                log_debug += "\nDang ve hanh trinh";
                            UpdateRouteParameters updateRouteParameters = new UpdateRouteParameters(location, updatedDistancePolyline);
                            driverUpdateRouteTask = new DriverUpdateRouteTask();
                            driverUpdateRouteTask.execute(updateRouteParameters);
                        } else {
                            maxTimesWait++;
                        }
                        //add new driver lat long into wayPoints
                        insertLocationIntoWayPoints(driverPosition);
                    }
                    // GPS history is collected only when the block size is positive; reaching it
                    // starts an upload that empties the list.
                    if (blockLocationsHistory > 0) {
                        if (locationsHistory == null) {
                            locationsHistory = new ArrayList<Location>();
                        }
                        //add current location into history array list, when it is larger than the block, upload it to server
                        locationsHistory.add(location);
                        if (locationsHistory.size() >= blockLocationsHistory) {
                            //Upload GPSLocationsHistory
                            DriverUploadGPSLocationsHistoryTask driverUploadGPSLocationsHistoryTask = new DriverUploadGPSLocationsHistoryTask();
                            driverUploadGPSLocationsHistoryTask.execute((Void) null);
                        }
                    }
                    //get departure address
                    if (strBeginJourneyAddress.equals("")) {
                        // Retried on each counted move until a departure address has been found.
                        getDepartureAddress(location);
                    }
                } else {
                    //draw just dot
                    addDotMarker(location, "graydot");
                    if (isDebug)
                        log_debug += ". Qua gan";
                    //insert into wayPoints if location changes more than half the max accuracy
                    if (updatedDistancePolyline > ConstantVariable.MAX_LOCATION_ACCURACY_VALIDATE/2) {
                        // A short move that still exceeds half of MAX_LOCATION_ACCURACY_VALIDATE
                        // is buffered without counting as a route-worthy move; with a 30 m limit,
                        // any move over 15 m but under the route threshold is kept this way.
                        insertLocationIntoWayPoints(driverPosition);
                    }
                }
                if (isDebug)
                    tv_debug.setText(log_debug);
            }
            // Once the driver is more than MIN_DISTANCE_TO_UPDATE_LOCATION_HAS_CUSTOMER from the
            // last fix sent to the server, the current address is looked up again, and that lookup
            // may update endJourneyAddress.
            if (isGetCurrentAddress && lastLocationUpdated != null) {
                float updatedDistance = calculateDistanceBetween(lastLocationUpdated, location);
                if (updatedDistance > ConstantVariable.MIN_DISTANCE_TO_UPDATE_LOCATION_HAS_CUSTOMER) {
                    //don't overwrite an existing departure address
                    String strDepartureAddress = ValsaBexDriverApp.applicationData.beginJourneyAddress;
                    if (strDepartureAddress == null || strDepartureAddress.equals("")) {
                        // Fills the departure address from addressStr only while none is stored.
                        ValsaBexDriverApp.applicationData.beginJourneyAddress = addressStr;
                    }
                    callGetCurrentAddressTask();
                }
            }
            if (departurePosition == null) {
                // First fix of the journey: it becomes the departure and both reference locations.
                departurePosition = driverPosition;
                lastLocationUpdatedPolyline = location;
                lastLocationUpdated = location;
                // driver Location updated
            }
            // No taxi marker yet, so this is the first drawn fix: departure address lookup,
            // markers, buttons and the first polyline point are set up here.
            if (markerDriverPosition == null) {
                //Get departure address
                getDepartureAddress(location);
                //Add driver marker
                addDriverMapMarker();
                //Add departure marker
                addDeparturePositionMarker(location);
                //show center button & finish journey button
                centerMapImageButton.setVisibility(View.VISIBLE);
                btnFinish.setVisibility(View.VISIBLE);
                // Initialize polyLine for driving route
                if (polyLine == null) {
                    PolylineOptions polylineOpts = new PolylineOptions();
                    polylineOpts.width(5);
                    polylineOpts.color(Color.BLUE);
                    polyLine = mMap.addPolyline(polylineOpts);
                }
                //Add driving route
                List<LatLng> points = polyLine.getPoints();
                // A polyline restored or seeded earlier already has points, so the departure is
                // added only to an empty one.
                if (points.size() < 1) {
                    points.add(departurePosition);
                    polyLine.setPoints(points);
                }
                //Show expected destination
                if (destinationLatLng != null) {
                    // A destination known before the first fix is shown and framed with the
                    // driver.
                    addExpectedDestinationPositionMarker();
                    //bound screen
                    LatLngBounds bounds = LatLngBounds.builder().include(driverPosition).include(destinationLatLng).build();
                    try {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 54));
                        typeMapBound = true;
                    } catch (Exception ex) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                        typeMapBound = false;
                    }
                } else {
                    // No destination: start in follow mode on the driver.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                    typeMapBound = false;
                }
            }
        }
    }

    //Add them san cac diem vao polyline theo huong di chuyen ma ko can biet khong catch
    private void addGPSPointsIntoPolyLine(Location location) {
        // Appends all buffered way points to the polyline without a route request, moves the
        // passed location onto the last one and makes it the new polyline end, starts the backup
        // and fare tasks if idle, then empties the buffer. With an empty buffer nothing changes.
        // An exception is swallowed and leaves the buffer as it was at that moment.
        try {
            int countWayPoints = ValsaBexDriverApp.applicationData.wayPoints.size();
            // Initialize polyLine for driving route
            if (polyLine == null) {
                PolylineOptions polylineOpts = new PolylineOptions();
                polylineOpts.width(5);
                polylineOpts.color(Color.BLUE);
                if (mMap != null) {
                    polyLine = mMap.addPolyline(polylineOpts);
                }
            }
            if (countWayPoints > 0) {
                List<LatLng> polyPoints = polyLine.getPoints();
                polyPoints.addAll(ValsaBexDriverApp.applicationData.wayPoints);

                //update location to get track and distance and update time
                LatLng lastPosition = ValsaBexDriverApp.applicationData.wayPoints.get(countWayPoints - 1);
                // location is the caller's fix, also held as driverLocation, so this places the
                // driver on the drawn route end.
                location.setLatitude(lastPosition.latitude);
                location.setLongitude(lastPosition.longitude);
                // update polyline first, so that we could see results easily.
                polyLine.setPoints(polyPoints);
                // update lastLocation
                lastLocationUpdatedPolyline = location;
                //update incomplete journey
                if (driverUpdateIncompleteJourneyTask == null) {
                    driverUpdateIncompleteJourneyTask = new DriverUpdateIncompleteJourneyTask();
                    // Backup is skipped when one is still running; the next append saves again.
                    driverUpdateIncompleteJourneyTask.execute(polyPoints);
                }
                //update distance and fare
                if (driverUpdateDistanceAndFareTask == null) {
                    driverUpdateDistanceAndFareTask = new DriverUpdateDistanceAndFareTask();
                    // Unlike the route task, this recount ignores the
                    // distanceUpdateDistanceAndFare threshold, and the counter is reset below.
                    driverUpdateDistanceAndFareTask.execute(polyPoints);
                }
                //clear way points
                ValsaBexDriverApp.applicationData.wayPoints.clear();
                distanceUpdateDistanceAndFare = 0.0f;
            }
        } catch (Exception e) {
        }
    }

    //Update the current location of driver to server
    private void UpdateCurrentLocationToServer(Location location) {
        // Reports the driver's position at most once per MAX_TIME_NEED_UPDATE_LOCATION and only
        // while no report task is running; lastLocationUpdated moves only when a report actually
        // starts. Before lastLocationUpdated is set, nothing is sent.
        if (lastLocationUpdated != null) {
            long timeDelta = location.getTime() - lastLocationUpdated.getTime();
            if (timeDelta > ConstantVariable.MAX_TIME_NEED_UPDATE_LOCATION && driverLocationUpdateTask == null) {
                driverLocationUpdateTask = new DriverLocationUpdateTask();
                driverLocationUpdateTask.execute(location);
                lastLocationUpdated = location;
            }
        }
    }

    //Insert driver locations into wayPoints
    private void insertLocationIntoWayPoints(LatLng latLng) {
        // Null positions are skipped; the buffer is created again if it was nulled.
        if (null != latLng) {
            if (ValsaBexDriverApp.applicationData.wayPoints == null) ValsaBexDriverApp.applicationData.wayPoints = new ArrayList<LatLng>();
            ValsaBexDriverApp.applicationData.wayPoints.add(latLng);
        }
    }

    //add small dot left on GoogleMap
    private void addDotMarker(Location location, String iconName) {
        // Leaves a dot, drawn from the drawable named iconName, at the fix. The list holds at most
        // 30: adding the 31st removes the oldest 15 from map and list, leaving 16.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        Marker markerDot =  mMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier(iconName, "drawable", getPackageName()))));
                markerDot.showInfoWindow();
        //Remove the oldest 15 markers once there are more than 30
        markerList.add(markerDot);
        if(markerList.size() > 30){
            for(int i = 0; i < 15; i++){
                markerList.get(0).remove();
                markerList.remove(0);
            }
        }
    }

    //add driver position on google map
    private void addDriverMapMarker() {
        // Replaces the taxi marker at driverPosition; anchor 0.5, 0 puts the icon's top centre on
        // the point.
        if (markerDriverPosition != null) {
            markerDriverPosition.remove();
        }
        markerDriverPosition = mMap.addMarker(new MarkerOptions().position(driverPosition).anchor(0.5f, 0).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_running_taxi)));
        markerDriverPosition.showInfoWindow();
    }

    //add a Marker for departure position
    private void addDeparturePositionMarker(Location location) {
        // Replaces the departure pin at the given fix.
        if (markerDeparturePosition != null) {
            markerDeparturePosition.remove();
        }
        markerDeparturePosition = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(location.getLatitude(), location.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_dep_pos)));
        markerDeparturePosition.showInfoWindow();
    }

    //Get departure address by using 2 different address services
    private void getDepartureAddress(Location location) {
        // Two reverse-geocoding services are tried in turn: GetCurrentAddressTask at once,
        // GetAddressTask after 3 s only if addressStr is still empty, and at 6 s a non-empty
        // addressStr becomes strBeginJourneyAddress. Clearing addressStr first keeps the checks
        // from picking up an older address.
        addressStr = "";//Reset address
        GetCurrentAddressTask departureAddressTask = new GetCurrentAddressTask();
        departureAddressTask.execute(new LatLng(location.getLatitude(), location.getLongitude()));
        //Invoke getAddressTask if no address yet
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (addressStr == null || addressStr.equals("")) {
                    GetAddressTask getAddressTask = new GetAddressTask(DriverJourneyActivity.this);
                    getAddressTask.execute(location);
                }
            }
        }, 3000);
        //Check if use this address or not
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (addressStr != null && !addressStr.equals("")) {
                    strBeginJourneyAddress = addressStr.trim();
                }
            }
        }, 6000);
    }

    //Add destination position when driver press "Finish Journey" button
    private void addDestinationPositionMarker() {
        // Called when the driver confirms Finish: clears addressStr, starts the end-address lookup
        // and swaps the taxi marker for an end pin at driverPosition.
        addressStr = "";//Reset address
        callGetCurrentAddressTask();
        //Add stop position on google map
        markerDriverPosition.remove();
        if (markerDestinationPosition != null) {
            markerDestinationPosition.remove();
        }
        markerDestinationPosition = mMap.addMarker(new MarkerOptions()
                .position(driverPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_des_pos)));
                markerDestinationPosition.showInfoWindow();
    }

    //Call GetCurrentAddressTask
    private void callGetCurrentAddressTask() {
        //Get current address
        GetAddressTask mGetAddressTask = new GetAddressTask(DriverJourneyActivity.this);
        // Same two-service scheme as getDepartureAddress in the other order: GetAddressTask with
        // driverLocation first, GetCurrentAddressTask with driverPosition after 3 s if addressStr
        // is still empty, and at 6 s a non-empty addressStr is stored as endJourneyAddress. It
        // does not clear addressStr itself, so an address already there satisfies both checks.
        mGetAddressTask.execute(driverLocation);
        //If this doesn't work, fall back to the other address service
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (addressStr == null || addressStr.equals("")) {
                    GetCurrentAddressTask destinationAddressTask = new GetCurrentAddressTask();
                    destinationAddressTask.execute(driverPosition);
                }
            }
        }, 3000);
        //Check if use this address or not
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (addressStr != null && !addressStr.equals("")) {
                    ValsaBexDriverApp.applicationData.endJourneyAddress = addressStr;
                }
            }
        }, 6000);
    }

    //Show the destination set by the customer, if any
    private void getExpectedDestinationLocation() {
        //Find any expected destination
        if (ValsaBexDriverApp.applicationData != null) {
            // Shows the customer's chosen destination. Both coordinates must be above zero; a zero
            // or negative value in either leaves destinationLatLng unchanged and draws nothing.
            double customerSetDestinationLat = ValsaBexDriverApp.applicationData.customerSetDestinationLat;
            double customerSetDestinationLong = ValsaBexDriverApp.applicationData.customerSetDestinationLong;
            if (customerSetDestinationLat > 0 && customerSetDestinationLong > 0) {
                destinationLatLng = new LatLng(customerSetDestinationLat, customerSetDestinationLong);
                addExpectedDestinationPositionMarker();
            }
        }
    }

    //get destination location (latlng) from address
    private void getDestinationLocationFromAddress() {
        // An empty address or the literal text null is ignored.
        if (destinationAddress == null || destinationAddress.equals("") || destinationAddress.equalsIgnoreCase("null")) {
            return;
        }
        Geocoder coder = new Geocoder(this);
        try {
            // Up to 5 matches are asked for and the first is used; no match or an IOException
            // leaves destinationLatLng unchanged.
            List<Address> addressList = coder.getFromLocationName(destinationAddress, 5);
            if (addressList != null && addressList.size() > 0) {
                //chi lay ket qua dau tien
                double latitude = addressList.get(0).getLatitude();
                double longitude = addressList.get(0).getLongitude();
                destinationLatLng = new LatLng(latitude, longitude);
            }
        } catch (IOException e) {
        }
    }

    //add a Marker for expected destination position
    private void addExpectedDestinationPositionMarker() {
        // Replaces the expected-destination pin; destinationLatLng must be non-null.
        if (markerExpectedDestinationPosition != null) {
            markerExpectedDestinationPosition.remove();
        }
        markerExpectedDestinationPosition =
                mMap.addMarker(new MarkerOptions().position(destinationLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_des_pos)));
                markerExpectedDestinationPosition.showInfoWindow();
    }

    //update total distance from the polyline points not yet counted, then the fare
    private void updateDistanceAndFare(List<LatLng> points) {
        // Adds to totalDistanceInMeter the length of polyline segments after
        // intLastPolyPointUpdatedPolyline, then recomputes the fare. A point at zero distance from
        // the current start is skipped without moving the index. Example: points A, B, B, C from
        // index 0, with A to B 300 m and B to C 200 m, add 300 (index 1), skip the repeated B, add
        // 200 (index 3), so 500 m are counted and the next call starts at C.
        try {
            int intPoints = points.size();
            // Nothing new to count, and the fare is not recomputed either.
            if (intLastPolyPointUpdatedPolyline >= intPoints) {
                return;
            }
            // distanceBetween writes the distance in metres into results[0].
            float results[] = new float[1];
            float distanceInMeter = 0;
            LatLng startLatLng = points.get(intLastPolyPointUpdatedPolyline);
            for (int i = intLastPolyPointUpdatedPolyline + 1; i < intPoints; i++) {
                LatLng endLatLng = points.get(i);
                Location.distanceBetween(startLatLng.latitude, startLatLng.longitude, endLatLng.latitude, endLatLng.longitude, results);
                if (results.length > 0) {
                    distanceInMeter = results[results.length - 1];
                    if (distanceInMeter > 0) {
                        totalDistanceInMeter += distanceInMeter;
                        //last updated
                        startLatLng = endLatLng;
                        // The index advances only past points that added distance.
                        intLastPolyPointUpdatedPolyline = i;
                    }
                }
            }
            //calculate taxi fare
            calculateTaxiFare();
        } catch (Exception e) {
        }
    }

    //calculate taxi fare
    private void calculateTaxiFare() {
        // Three-band tariff on the km total. With flag-down 10,000, basicPriceFromKm 1, basicPrice
        // 12,000, extendPriceFromKm 30 and extendPrice 9,000: 0.8 km costs 10,000; 5 km costs
        // 10,000 + 4 × 12,000 = 58,000; 40 km costs 10,000 + 29 × 12,000 + 10 × 9,000 = 448,000.
        try {
            double totalDistance = totalDistanceInMeter / 1000;
            double totalFare = 0;
            if (totalDistance < basicPriceFromKm) {
                totalFare = flagDownPrice;
            } else if (totalDistance <= extendPriceFromKm) {
                totalFare = flagDownPrice + (totalDistance - basicPriceFromKm) * basicPrice;
            } else {
                totalFare = flagDownPrice + (extendPriceFromKm - basicPriceFromKm) * basicPrice + (totalDistance - extendPriceFromKm) * extendPrice;
            }
            // The km total is stored together with the fare so the two shown values always match.
            totalDistanceInKm = totalDistance;
            totalFareVnd = totalFare;
        } catch (Exception en) {
        }
    }

    //follow the driver, or fit driver and destination (or route) on screen
    private void boundMap() {
        // Called for each fix once the polyline end exists. Follow mode animates to the driver
        // with zoomLevel and the GPS bearing; bounds mode refits driver plus destination, or
        // driver plus the whole polyline when there is no destination, and falls back to follow
        // mode if the fit throws.
        if (!typeMapBound) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(driverPosition).zoom(zoomLevel).bearing(driverLocation.getBearing()).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            if (destinationLatLng != null) {
                LatLngBounds bounds = LatLngBounds.builder().include(driverPosition).include(destinationLatLng).build();
                try {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 54));
                    typeMapBound = true;
                } catch (Exception ex) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                    typeMapBound = false;
                }
            } else {
                if (polyLine != null) {
                    List<LatLng> points = polyLine.getPoints();
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng latLng : points) {
                        builder.include(latLng);
                    }
                    //add driver position
                    builder.include(driverPosition);
                    // The driver is included too, since the position may lie beyond the drawn
                    // route end.
                    LatLngBounds bounds = builder.build();
                    try {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 54));
                        typeMapBound = true;
                    } catch (Exception ex) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosition, zoomLevel), 200, null);
                        typeMapBound = false;
                    }
                }
            }
        }
    }

    //calculate route distance from the route points
    private int calculateRouteDistanceManual(List<LatLng> points) {
        // Sums straight segments between route points in metres, cut to an int, for routes whose
        // reported distance is below 1. Zero-length steps are skipped as in updateDistanceAndFare;
        // an empty list throws on get(0), which is caught and gives 0.
        int result = 0;
        try {
            int intPoints = points.size();
            float distance = 0;
            LatLng startLatLng = points.get(0);
            float results[] = new float[1];
            for (int i = 1; i < intPoints; i++) {
                LatLng endLatLng = points.get(i);
                Location.distanceBetween(startLatLng.latitude, startLatLng.longitude, endLatLng.latitude, endLatLng.longitude, results);
                if (results.length > 0) {
                    float s = results[results.length - 1];
                    if (s > 0) {
                        distance += s;
                        startLatLng = endLatLng;
                    }
                }
            }
            result = (int)distance;
        } catch (Exception e) {
        }
        return result;
    }

    //calculate speed between 2 locations
    private int calculateSpeed(Location location, int distance) {
        // Average speed in metres per second from the polyline end's time to this fix. The divisor
        // is whole seconds from long division: 20,000 ms and 500 m give 25. Under 1,000 ms the
        // divisor is 0, the exception is caught and 0 is returned. After a restore the polyline
        // end has time 0, so the result is close to 0.
        int speed = 0;
        try {
            long timeDelta = location.getTime() - lastLocationUpdatedPolyline.getTime();
            if (timeDelta > 0) {
                speed = (int) (distance / (timeDelta / 1000));
            }
        } catch (Exception ex) {
        }
        return speed;
    }

    //Get valid payment methods
    private void CallGetValidPaymentMethodsTask(){
        // The fetch starts only if none is running.
        if (getValidPaymentMethodsTask == null) {
            // Guarded by the handle so repeated Finish presses or retries do not start parallel
            // fetches.
            getValidPaymentMethodsTask = new GetValidPaymentMethodsTask();
            getValidPaymentMethodsTask.execute((Void) null);
        }
    }

    //Parameters for the route update task
    public class UpdateRouteParameters {
        /**
         * Carries a fix and its straight-line distance from the polyline end into
         * DriverUpdateRouteTask.
         */
        public Location lastLocation;
        public float GPSDistance;
        public UpdateRouteParameters(Location mLastLocation, float mGPSDistance){
            lastLocation = mLastLocation;
            GPSDistance = mGPSDistance;
        }
    }

    //AsyncTask update driver route while driving
    private class DriverUpdateRouteTask extends AsyncTask<UpdateRouteParameters, Void, GoogleAPI.Route> {
        /**
         * Asks GoogleAPI in the background for a road route from the polyline end to the new fix,
         * then on the UI thread decides what to append: route points, the route's end, or the
         * buffered GPS way points. When something is appended, location is moved onto the new
         * polyline end and becomes lastLocationUpdatedPolyline.
         */
        Location location;
        float GPSDistance = 0.0f;
        @Override
        protected GoogleAPI.Route doInBackground(UpdateRouteParameters... updateRouteParametersArray) {
            UpdateRouteParameters updateRouteParameters = updateRouteParametersArray[0];
            location = updateRouteParameters.lastLocation;
            GPSDistance = updateRouteParameters.GPSDistance;
            if (location != null) {
                // The origin is read when the request runs, from lastLocationUpdatedPolyline.
                return GoogleAPI.getCurrent().GetRoute(lastLocationUpdatedPolyline.getLatitude(), lastLocationUpdatedPolyline.getLongitude(), location.getLatitude(), location.getLongitude());
            } else {
                return null;
            }
        }

        //append the route result (or the GPS way points) to the polyline
        protected void onPostExecute(GoogleAPI.Route route) {
            // Initialize polyLine for driving route
            if (polyLine == null) {
                PolylineOptions polylineOpts = new PolylineOptions();
                polylineOpts.width(5);
                polylineOpts.color(Color.BLUE);
                polyLine = mMap.addPolyline(polylineOpts);
            }
            // The polyline's current point list; every branch below extends it and sets it back.
            List<LatLng> polyPoints = polyLine.getPoints();
            boolean calculateDistanceAndFareFlag = false;
            // Way points buffered since the request started; they are the fallback route in most
            // branches.
            int countWayPoints = ValsaBexDriverApp.applicationData.wayPoints.size();
            //Neu route ko tra ve hoac tra ve loi.....
            if(route == null){
                //Su dung way points to plot route
                if (countWayPoints > 0) {
                    // No route: the buffered way points are drawn and location moves to the last
                    // one. With an empty buffer nothing is appended and the flag stays false.
                    polyPoints.addAll(ValsaBexDriverApp.applicationData.wayPoints);
                    //update location to get track and distance and update time
                    LatLng lastPosition = ValsaBexDriverApp.applicationData.wayPoints.get(countWayPoints - 1);
                    location.setLatitude(lastPosition.latitude);
                    location.setLongitude(lastPosition.longitude);
                    polyLine.setPoints(polyPoints);
                    calculateDistanceAndFareFlag = true;
                }
                if (isDebug)
                    log_debug += "\nGoogle route tra ve null";
            } else if (!route.responseStatus.equals("")) {
                // A non-empty status text counts as an error: the buffer is drawn, or with an
                // empty buffer the fix itself.
                if (countWayPoints > 0) {
                    polyPoints.addAll(ValsaBexDriverApp.applicationData.wayPoints);
                    //update location to get track and distance and update time
                    LatLng lastPosition = ValsaBexDriverApp.applicationData.wayPoints.get(countWayPoints - 1);
                    location.setLatitude(lastPosition.latitude);
                    location.setLongitude(lastPosition.longitude);
                } else {
                    polyPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
                }
                polyLine.setPoints(polyPoints);
                calculateDistanceAndFareFlag = true;
                if (isDebug)
                    log_debug += "\nGoogle route tra ve loi: " + route.responseStatus;
            } else {
                //route > 0 in normal cases
                List<LatLng> routePoints = route.getPolylinePoints();
                // One route point falls back to GPS, two are checked against the gap to the
                // polyline end, and more than two are weighed against GPSDistance. An empty list
                // matches none of the branches, so nothing is appended and the buffer waits for
                // the next round.
                int intRoutePoints = routePoints.size();
                //If google just gives 1 point,we use our calculated poly
                if (intRoutePoints == 1) {
                    //Su dung way points to plot route
                    if (countWayPoints > 0) {
                        polyPoints.addAll(ValsaBexDriverApp.applicationData.wayPoints);
                        //update location to get track and distance and update time
                        LatLng lastPosition = ValsaBexDriverApp.applicationData.wayPoints.get(countWayPoints - 1);
                        location.setLatitude(lastPosition.latitude);
                        location.setLongitude(lastPosition.longitude);
                    } else {
                        polyPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                    polyLine.setPoints(polyPoints);
                    calculateDistanceAndFareFlag = true;
                    if (isDebug)
                        log_debug += "\nGoogle route tra ve 1 diem, su dung GPS";
                } else if (intRoutePoints == 2) {
                    //add 2 points
                    LatLng lastPolyPoint = polyPoints.get(polyPoints.size() - 1);
                    LatLng firstRoutePoint = routePoints.get(0);
                    int routeDistance = route.distanceValue;
                    int distanceFromLastToFirst = (int) calculateDistanceBetween(lastPolyPoint, firstRoutePoint);//Quang duong tu cuoi den dau
                    //Refine match google and location precise
                    if (distanceFromLastToFirst > routeDistance) {
                        //Su dung way points to plot route
                        if (countWayPoints > 0) {
                            polyPoints.addAll(ValsaBexDriverApp.applicationData.wayPoints);
                            //update location to get track and distance and update time
                            LatLng lastPosition = ValsaBexDriverApp.applicationData.wayPoints.get(countWayPoints - 1);
                            location.setLatitude(lastPosition.latitude);
                            location.setLongitude(lastPosition.longitude);
                        } else {
                            polyPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
                        }
                        polyLine.setPoints(polyPoints);
                        if (isDebug)
                            log_debug += "\nGoogle route tra ve 2 diem, su dung GPS";
                    } else {
                        //add point
                        LatLng lastRoutePoint = routePoints.get(intRoutePoints - 1);
                        location.setLatitude(lastRoutePoint.latitude);
                        location.setLongitude(lastRoutePoint.longitude);
                        polyPoints.add(lastRoutePoint);
                        polyLine.setPoints(polyPoints);
                        if (isDebug)
                            log_debug += "\nGoogle route tra ve 2 diem, tot";
                    }
                    calculateDistanceAndFareFlag = true;
                } else {
                    if (intRoutePoints > 2) {
                        //Check if driver goes too fast
                        int routeDistance = route.distanceValue;
                        // A reported route distance below 1 m is replaced by summing the route
                        // points.
                        if (routeDistance < 1) {
                            routeDistance = calculateRouteDistanceManual(routePoints);
                        }
                        LatLng lastRoutePoint = routePoints.get(intRoutePoints - 1);
                        // position of points
                        double oldLat = lastLocationUpdatedPolyline.getLatitude();
                        double oldLong = lastLocationUpdatedPolyline.getLongitude();
                        double newLat = location.getLatitude();
                        double newLong = location.getLongitude();
                        double newCalLat = lastRoutePoint.latitude;
                        double newCalLong = lastRoutePoint.longitude;
                        // A route longer than FACTOR_COMPARE_ROUTE_AND_POLY_LINE_DISTANCE times
                        // the straight move is not trusted. The inner test holds only when old,
                        // new and route-end latitudes are all equal and the longitudes too; then
                        // nothing is appended and the flag stays false, otherwise the GPS way
                        // points are used.
                        if (routeDistance > ConstantVariable.FACTOR_COMPARE_ROUTE_AND_POLY_LINE_DISTANCE * GPSDistance) {
                            //use location calculated by polyline
                            /*
                            1. New point same as old point
                            2. New point larger than old point too much
                             */
                            if ((oldLat <= newLat && newLat <= newCalLat && newCalLat <= newLat && newLat <= oldLat) &&
                                    (oldLong <= newLong && newLong <= newCalLong && newCalLong <= newLong && newLong <= oldLong)) {
                                //Do nothing, this is correct results
                            } else {
                                //Su dung way points to plot route
                                if (countWayPoints > 0) {
                                    polyPoints.addAll(ValsaBexDriverApp.applicationData.wayPoints);
                                    //update location to get track and distance and update time
                                    LatLng lastPosition = ValsaBexDriverApp.applicationData.wayPoints.get(countWayPoints - 1);
                                    location.setLatitude(lastPosition.latitude);
                                    location.setLongitude(lastPosition.longitude);
                                } else {
                                    polyPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
                                }
                                polyLine.setPoints(polyPoints);
                                calculateDistanceAndFareFlag = true;
                                if (isDebug)
                                    log_debug += "\nGoogle route tinh S qua xa, su dung GPS";
                            }
                        } else {
                            //location precise route distance still far from our calculation (about less than 1.5 times), catch route up to maximum 10 points
                            if (routeDistance < ConstantVariable.FACTOR_1_DOT_5 * GPSDistance) {
                                //Toc do khong qua muc
                                int speed = calculateSpeed(location, routeDistance);
                                //Check if driver goes too fast
                                if (speed > ConstantVariable.MAX_SPEED_VALIDATE) {
                                    //use way points to plot route
                                    if (countWayPoints > 0) {
                                        // Route length is within 1.5 times the straight move, but
                                        // the implied speed is above MAX_SPEED_VALIDATE, so GPS
                                        // points are used instead.
                                        polyPoints.addAll(ValsaBexDriverApp.applicationData.wayPoints);
                                        //update location to get track and distance and update time
                                        LatLng lastPosition = ValsaBexDriverApp.applicationData.wayPoints.get(countWayPoints - 1);
                                        location.setLatitude(lastPosition.latitude);
                                        location.setLongitude(lastPosition.longitude);
                                    } else {
                                        polyPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
                                    }
                                    if (isDebug)
                                        log_debug += "\nGoogle route tinh S qua xa, su dung GPS*";
                                } else {
                                    //Add 2 last points, neu 2 ket qua gan nhu thi chi lay 1
                                    int s2 = (int) calculateDistanceBetween(routePoints.get(intRoutePoints - 2), lastRoutePoint);
                                    if (s2 < ConstantVariable.MAX_LOCATION_ACCURACY_VALIDATE*2) {
                                        routePoints.remove(intRoutePoints - 1);
                                        lastRoutePoint = routePoints.get(intRoutePoints - 2);
                                    }
                                    //add only last point
                                    location.setLatitude(lastRoutePoint.latitude);
                                    location.setLongitude(lastRoutePoint.longitude);

                                    //remove the first old point
                                    routePoints.remove(0);
                                    //copy route into polyPoints
                                    polyPoints.addAll(routePoints);

                                    if (isDebug)
                                        log_debug += "\nGoogle route tinh S < 1.5 lan";
                                }
                                // Every path in this band appends something, so the flag is set.
                                polyLine.setPoints(polyPoints);
                                calculateDistanceAndFareFlag = true;
                            } else {
                                // Route between 1.5 times and
                                // FACTOR_COMPARE_ROUTE_AND_POLY_LINE_DISTANCE times the straight
                                // move: accepted unless the implied speed is too high, with at
                                // most 10 points.
                                int speed = calculateSpeed(location, routeDistance);
                                //Check if driver goes too fast
                                if (speed > ConstantVariable.MAX_SPEED_VALIDATE) {
                                    //use way points to plot route
                                    if (countWayPoints > 0) {
                                        polyPoints.addAll(ValsaBexDriverApp.applicationData.wayPoints);
                                        //update location to get track and distance and update time
                                        LatLng lastPosition = ValsaBexDriverApp.applicationData.wayPoints.get(countWayPoints - 1);
                                        location.setLatitude(lastPosition.latitude);
                                        location.setLongitude(lastPosition.longitude);
                                    } else {
                                        polyPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
                                    }
                                    if (isDebug)
                                        log_debug += "\nGoogle route tinh S qua xa, su dung GPS**";
                                } else {
                                    if (intRoutePoints <= 10) {
                                        //Add 2 last points, neu 2 ket qua gan nhu thi chi lay 1
                                        int s2 = (int) calculateDistanceBetween(routePoints.get(intRoutePoints - 2), lastRoutePoint);
                                        if (s2 < ConstantVariable.MAX_LOCATION_ACCURACY_VALIDATE*2) {
                                            routePoints.remove(intRoutePoints - 1);
                                            lastRoutePoint = routePoints.get(intRoutePoints - 2);
                                        }
                                        //add only last point
                                        location.setLatitude(lastRoutePoint.latitude);
                                        location.setLongitude(lastRoutePoint.longitude);

                                        //remove the first old point
                                        routePoints.remove(0);
                                        //copy route into polyPoints
                                        polyPoints.addAll(routePoints);

                                        if (isDebug)
                                            log_debug += "\nGoogle route tinh 1.5 < S < 2 lan va <= 10 diem";
                                    } else {
                                        //add only 10 points
                                        LatLng posTen = routePoints.get(9);
                                        location.setLatitude(posTen.latitude);
                                        location.setLongitude(posTen.longitude);

                                        //route from 1 -> 9, posTen is routePoints[9]
                                        for (int i = 1; i < 10; i++) {
                                            polyPoints.add(routePoints.get(i));
                                        }

                                        if (isDebug)
                                            log_debug += "\nGoogle route tinh 1.5 < S < 2 lan va > 10 diem";
                                    }
                                }
                                polyLine.setPoints(polyPoints);
                                calculateDistanceAndFareFlag = true;
                            }//end routeDistance < 1.5*GPSDistance
                        }//end routeDistance > FACTOR_COMPARE_ROUTE_AND_POLY_LINE_DISTANCE*GPSDistance
                    }//end if routePoints > 2
                }//end else routePoints > 2
            }//end if route != null

            // Only after something was appended: the polyline end moves to location, a backup
            // starts if idle, fare and upload run once enough distance has built up, and the
            // buffer is emptied. When nothing was appended the buffer is kept for the next round.
            if (calculateDistanceAndFareFlag) {
                // update lastLocation
                lastLocationUpdatedPolyline = location;
                //update incomplete journey
                if (driverUpdateIncompleteJourneyTask == null) {
                    if (isDebug)
                        log_debug += "\nDang luu backup hanh trinh";
                    driverUpdateIncompleteJourneyTask = new DriverUpdateIncompleteJourneyTask();
                    driverUpdateIncompleteJourneyTask.execute(polyPoints);
                }
                //update distance and fare
                if (distanceUpdateDistanceAndFare >= ConstantVariable.MIN_DISTANCE_TO_UPDATE_DISTANCE_FARE) {
                    // Both tasks start only when idle; the counter below is reset even if one was
                    // busy, and its next run still picks these points up because both work from
                    // stored indices.
                    if (driverUpdateDistanceAndFareTask == null) {
                        if (isDebug)
                            log_debug += "\nDang tinh quang duong va phi";
                        driverUpdateDistanceAndFareTask = new DriverUpdateDistanceAndFareTask();
                        driverUpdateDistanceAndFareTask.execute(polyPoints);
                    }
                    if (driverUploadJourneyHistoryTask == null) {
                        if (isDebug)
                            log_debug += "\nDang cap nhat hanh trinh ve server";
                        driverUploadJourneyHistoryTask = new DriverUploadJourneyHistoryTask();
                        driverUploadJourneyHistoryTask.execute(polyPoints);
                    }
                    distanceUpdateDistanceAndFare = 0.0f;
                }
                //clear way points
                ValsaBexDriverApp.applicationData.wayPoints.clear();
            }
            // Frees the route slot and the wait counter whichever branch ran, so the next counted
            // fix can request again.
            driverUpdateRouteTask = null;
            maxTimesWait = 0;
            if (isDebug)
                tv_debug.setText(log_debug);
        }

        @Override
        protected void onCancelled() {
            // A cancelled request frees the slot without touching the polyline or the buffer.
            super.onCancelled();
            driverUpdateRouteTask = null;
            maxTimesWait = 0;
        }
    }

    //AsyncTask update incomplete route on local device while driving
    private class DriverUpdateIncompleteJourneyTask extends AsyncTask<List<LatLng>, Void, Boolean> {
        /**
         * Saves the current polyline points, with how many were already uploaded, as the local
         * incomplete-journey backup off the UI thread; an empty list saves nothing. The handle is
         * cleared on completion so the next appended batch can save again.
         */
        @Override
        protected Boolean doInBackground(List<LatLng>... positions) {
            try {
                List<LatLng> polyPoints = positions[0];
                int intPoints = polyPoints.size();
                if (intPoints > 0) {
                    IncompleteJourney incompleteJourney = new IncompleteJourney();
                    incompleteJourney.updateIncompleteJourney(polyPoints, ValsaBexDriverApp.applicationData.intLastUpdatedJourneyHistory);
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        protected void onPostExecute(final Boolean success) {
            driverUpdateIncompleteJourneyTask = null;
        }

        @Override
        protected void onCancelled() {
            driverUpdateIncompleteJourneyTask = null;
            super.onCancelled();
        }
    }

    //AsyncTask update total distance and fare while driving
    private class DriverUpdateDistanceAndFareTask extends AsyncTask<List<LatLng>, Void, Boolean> {
        /**
         * Runs updateDistanceAndFare in the background, then on the UI thread shows km with one
         * decimal and the fare in thousands when the panel is enabled.
         */
        @Override
        protected Boolean doInBackground(List<LatLng>... positions) {
            try {
                List<LatLng> polyPoints = positions[0];
                int intPoints = polyPoints.size();
                if (intPoints > 0) {
                    updateDistanceAndFare(polyPoints);
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        protected void onPostExecute(final Boolean success) {
            driverUpdateDistanceAndFareTask = null;
            if (success && isLimo) {
                journeyDistanceTextView.setText(utils.decimalFormat(totalDistanceInKm, "#.#"));
                journeyFareTextView.setText(utils.fareThousandFormat(totalFareVnd));
            }

        }

        @Override
        protected void onCancelled() {
            driverUpdateDistanceAndFareTask = null;
            super.onCancelled();
        }
    }

    //AsyncTask upload journey history to server
    private class DriverUploadJourneyHistoryTask extends AsyncTask<List<LatLng>, Void, Boolean> {
        /**
         * Sends the polyline points not yet uploaded, with their start index and the current
         * totals, to the server; intPoints remembers how many points this upload covered.
         */
        BaseResult result = null;
        int intPoints = 0;

        @Override
        protected Boolean doInBackground(List<LatLng>... positions) {
            try {
                List<LatLng> polyPoints = positions[0];
                intPoints = polyPoints.size();
                int numLastUpdated = ValsaBexDriverApp.applicationData.intLastUpdatedJourneyHistory;
                // Nothing new since the last upload: false leaves the index as it is.
                if (intPoints <= numLastUpdated) {
                    return false;
                } else {
                    LatLng latLng;
                    JSONArray latLngPoints = new JSONArray();
                    LatLngPoint latLngPoint = new LatLngPoint();
                    // With 40 points and 25 already uploaded this sends indices 25 to 39 with
                    // fromIndex 25; on success the index becomes 40.
                    for (int i = numLastUpdated; i < intPoints; i++) {
                        latLng = polyPoints.get(i);
                        latLngPoint.Lat = latLng.latitude;
                        latLngPoint.Lng = latLng.longitude;
                        latLngPoints.put(latLngPoint.toJSON());
                    }
                    DriverUploadJourneyHistoryRequest request = new DriverUploadJourneyHistoryRequest();
                    AppSetting appSetting = AppSetting.getCurrent();
                    request.LoginToken = appSetting.CurrentLoginToken;
                    request.requestId = requestID;
                    request.fromIndex = numLastUpdated;
                    request.latLngPoints = latLngPoints;
                    request.totalDistance = totalDistanceInKm;
                    request.totalFare = totalFareVnd;
                    result = WebService.getCurrent().DriverUploadJourneyHistory(request);
                    // A null result reaches the catch and counts as failure.
                    return result.IsSuccess;
                }
            } catch (Exception e) {
                result = null;
                return false;
            }
        }

        protected void onPostExecute(final Boolean success) {
            driverUploadJourneyHistoryTask = null;
            if (success) {
                // Only a success moves the shared upload index, so failed points are sent again
                // next time.
                ValsaBexDriverApp.applicationData.intLastUpdatedJourneyHistory = intPoints;
            }
        }

        @Override
        protected void onCancelled() {
            driverUploadJourneyHistoryTask = null;
            super.onCancelled();
        }
    }

    //AsyncTask upload GPS locations history to server
    private class DriverUploadGPSLocationsHistoryTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Uploads the collected raw fixes with accuracy, speed in km/h and fix time. The list is
         * copied and cleared before sending; on failure the copy is appended back, after any fixes
         * that arrived meanwhile.
         */
        BaseResult result = null;
        List<Location> locations;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Copied first so fixes added while the request runs stay for the next block.
                locations = new ArrayList<Location>(locationsHistory);
                if (locations == null || locations.size() < 1){
                    return false;
                }
                else{
                    locationsHistory.clear();
                    //sync to server
                    JSONArray arrGPSLocationsHistory = new JSONArray();
                    GPSLocationHistory gpsLocationHistory = new GPSLocationHistory();
                    for (Location mLocation: locations){
                        gpsLocationHistory.Lat = mLocation.getLatitude();
                        gpsLocationHistory.Lng = mLocation.getLongitude();
                        gpsLocationHistory.Accuracy = (int)mLocation.getAccuracy();
                        gpsLocationHistory.Speed = (int)(mLocation.getSpeed() * 3.6);
                        gpsLocationHistory.LocTime = mLocation.getTime();
                        arrGPSLocationsHistory.put(gpsLocationHistory.toJSON());
                    }
                    DriverUploadGPSLocationsHistoryRequest request = new DriverUploadGPSLocationsHistoryRequest();
                    AppSetting appSetting = AppSetting.getCurrent();
                    request.LoginToken = appSetting.CurrentLoginToken;
                    request.requestId = requestID;
                    request.GPSLocationsHistory = arrGPSLocationsHistory;
                    result = WebService.getCurrent().DriverUploadGPSLocationsHistory(request);
                    return result.IsSuccess;
                }
            } catch (Exception e) {
                result = null;
                return false;
            }
        }

        protected void onPostExecute(final Boolean success) {
            try {
                // Failed batch: its fixes go back into the list so a later block resends them.
                if (!success){
                    //restore arrays
                    locationsHistory.addAll(locations);
                }
            }
            catch (Exception ex){}
        }
    }

    //AsyncTask to get valid payment methods
    private class GetValidPaymentMethodsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Fetches the payment methods allowed for the current client and stores them in
         * applicationData.
         */
        PaymentMethodsResult result = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                AppSetting appSetting = AppSetting.getCurrent();
                result = WebService.getCurrent().GetValidPaymentMethods(appSetting.CurrentLoginToken, ValsaBexDriverApp.applicationData.clientID);
                return result.IsSuccess;
            } catch (Exception e) {
                result = null;
                return false;
            }
        }

        protected void onPostExecute(final Boolean success) {
            getValidPaymentMethodsTask = null;
            // An INVALID_LOGIN_TOKEN error goes to the app-wide handler; any other failure calls
            // CallGetValidPaymentMethodsTask again after a pause.
            if (success) {
                // Success with no applicationData simply drops the list.
                if (ValsaBexDriverApp.applicationData != null) {
                    ValsaBexDriverApp.applicationData.paymentMethodsList = result.paymentMethods;
                }
            } else {
                // error return
                if (result != null && "INVALID_LOGIN_TOKEN".equalsIgnoreCase(result.ErrorMessage)) {
                    // Handed to the app-wide invalid-token handling; no retry is scheduled.
                    ValsaBexDriverApp.getCurrent().DriverReceivedInvalidTokenMessage("ErrorMessage", "INVALID_LOGIN_TOKEN");
                } else{
                    // Not at once, so a failing server is not asked in a tight loop.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retries every 2 s until a fetch succeeds or the token is reported
                            // invalid.
                            CallGetValidPaymentMethodsTask();
                        }
                    }, 2000);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            getValidPaymentMethodsTask = null;
        }
    }
}
