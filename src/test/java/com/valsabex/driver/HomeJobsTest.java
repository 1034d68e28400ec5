/*
 * Tests the driver's home screen under Robolectric against stub backend and coordinator servers,
 * covering session start, location updates, GPS and network indicators, bookmark markers, drawer
 * entries, restart recovery and background uploads. Each test signs in, then drives the app by
 * feeding positions through fix(...), clicking views or replacing backend calls, and polls shared
 * stub state with host.waitFor. Backend fields such as available, lastLat and request.status are
 * read and written across threads, so the test writes them inside synchronized blocks. Restarts
 * always call host.restart() and then host.launch(), so the app must rebuild its screen from what
 * it saved.
 */
package com.valsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.driver.entity.CollectionPaymentState;
import com.valsabex.driver.entity.IncompleteJourney;
import com.valsabex.driver.util.ConstantVariable;
import com.valsabex.stubs.Backend;
import com.valsabex.stubs.StubServers;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * host, signIn, fix, map, directPickup, openDrawerEntry, answered, answers and text are not
 * declared here, so they come from JobTestBase.
 */
public class HomeJobsTest extends JobTestBase {
    // Two places of stubs/places.json, about 800 m apart.
    private static final double LAT = 10.7798, LNG = 106.6990, LAT2 = 10.7725, LNG2 = 106.6980;

    @Test
    public void sessionStartLoadsSettingsFreesTheDriverAndShowsTheTitle() {
        // The static field is kept here so the finally block can put it back even when an
        // assertion fails.
        int seeded = ConstantVariable.MAX_TIME_NEED_UPDATE_LOCATION;
        // Added before signIn so the settings reply read at session start already carries 45000.
        StubServers.backend.settings.addProperty("MaxTimeNeedUpdateLocation", 45000);
        try {
            HomeActivity home = signIn();
            // Both must hold: the static field shows the settings reply was applied, and
            // backend.available shows the driver was set free.
            assertTrue(host.waitFor(() -> ConstantVariable.MAX_TIME_NEED_UPDATE_LOCATION == 45000
                    && StubServers.backend.available, 5000));
            // The title joins the driver name and the plate with " - "; trim() drops any padding
            // around it.
            assertEquals("Nguyen Van An - 51A-123.45", home.getActionBar().getTitle().toString().trim());
            assertEquals(View.VISIBLE, home.findViewById(R.id.btn_pickup_direct_customer).getVisibility());
        } finally {
            // The setting is process-wide; later tests of this process start from the seed's value.
            ConstantVariable.MAX_TIME_NEED_UPDATE_LOCATION = seeded;
        }
    }

    /** Settings and the driver's freeing get replies that are no JSON: each shows its error, and Home stays. */
    @Test
    public void repliesThatAreNoJsonShowErrorsOnHome() {
        // Both calls are replaced before signIn, so the very first replies to the session start
        // are unreadable.
        StubServers.backend.replace("GetDriverSettings", answered(Backend.NOT_JSON));
        StubServers.backend.replace("SetAvailable", answered(Backend.NOT_JSON));
        HomeActivity home = signIn();
        // The test expects answers to reach 2 once each replaced call has replied; the 300 ms pump
        // then lets the dialogs open.
        assertTrue(host.waitFor(() -> answers == 2, 5000));
        host.pump(300);
        // Exactly two showing AlertDialogs titled error_title: one per failed reply, with no extra
        // error dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
                && home.getString(R.string.error_title).equals(shadowOf((AlertDialog) d).getTitle().toString())).count());
        assertTrue(host.top() instanceof HomeActivity);
    }

    @Test
    public void aFixMovesTheTaxiMarkerShowsTheAddressAndIsReported() {
        HomeActivity home = signIn();
        // The third argument of fix is the time in ms since the previous position, as the 33 km in
        // 5 s case further down shows.
        fix(LAT, LNG, 1000);
        TextView address = (TextView) home.findViewById(R.id.home_pickup_location);
        assertTrue(host.waitFor(() -> address.getText().toString().contains("Cong Xa Paris"), 6000));
        // lastLat on the backend holds the latitude of the last reported position, so the first
        // position was sent.
        assertEquals(LAT, StubServers.backend.lastLat, 1e-6);
        // The taxi marker is the only one found by having no title; bookmark markers carry their
        // id as title.
        Marker taxi = taxiMarker(home);
        // A second position about 800 m away, given one minute later.
        fix(LAT2, LNG2, 60000);
        // The marker glides there in frames.
        assertTrue(host.waitFor(() -> Math.abs(taxi.getPosition().latitude - LAT2) < 5e-4
                && StubServers.backend.lastLat == LAT2, 3000));
    }

    @Test
    public void theNoGpsDialogOpensWhileGpsIsOff() {
        HomeActivity home = signIn();
        // Robolectric's shadow of LocationManager lets the test switch providers off without a
        // device.
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the position comes from the network provider, which is what makes the app
        // show its no-GPS dialog.
        fix(LocationManager.NETWORK_PROVIDER, LAT, LNG, 1000);
        host.pump(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(host.screenText().contains(home.getString(R.string.no_gps_content)));
        // A reference to the same dialog is kept, so the last assertion checks that this very
        // dialog closes once GPS gives a position again.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(LAT, LNG, 1000);
        host.pump(200);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theNetworkButtonShowsWhileTheCoordinatorIsDisconnected() throws Exception {
        HomeActivity home = signIn();
        View button = home.findViewById(R.id.ibtn_check_network);
        // The button is checked only after the app holds exactly one coordinator link, so
        // INVISIBLE means connected, not merely not yet updated.
        assertTrue(host.waitFor(() -> StubServers.coordinator.connected() == 1, 5000));
        assertEquals(View.INVISIBLE, button.getVisibility());
        StubServers.coordinator.stop();
        assertTrue(host.waitFor(() -> button.getVisibility() == View.VISIBLE, 3000));
        button.performClick();
        // Tapping the button while disconnected only shows a toast.
        assertEquals(home.getString(R.string.network_connection_fail), ShadowToast.getTextOfLatestToast());
        // The coordinator comes back on the port from the seed settings; the 8 s wait leaves time
        // for the app to reconnect by itself.
        StubServers.coordinator.start(StubServers.backend.seed.get("CoordinatorServerPort").getAsInt());
        assertTrue(host.waitFor(() -> button.getVisibility() == View.INVISIBLE, 8000));

        // The link dies without being closed. 20 s on, the heartbeat waits for its answer while the screen goes on
        // working, then drops the link, and the app makes a new one.
        int linksMade = StubServers.coordinator.linksMade.get();
        // From here the coordinator keeps the link open but never answers a heartbeat.
        StubServers.coordinator.answersHeartbeats = false;
        long start = System.currentTimeMillis();
        // Advances the main looper by 20 s of virtual time, enough for the heartbeat to come due.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        host.pump(100);
        // Under 3 s of real time means the wait for the heartbeat's answer did not hold the main
        // thread.
        assertTrue(System.currentTimeMillis() - start < 3000);
        // A higher linksMade count shows the app dropped the silent link and made a new one.
        assertTrue(host.waitFor(() -> StubServers.coordinator.linksMade.get() > linksMade, 15000));
        assertTrue(host.waitFor(() -> button.getVisibility() == View.INVISIBLE, 3000));
    }

    @Test
    public void tappingABookmarkMarkerShowsItsNameAddressAndNotes() {
        HomeActivity home = signIn();
        GoogleMap map = map(home);
        // Bookmark 1 is looked up by its marker title, which appears only once the bookmark list
        // has loaded.
        assertTrue(host.waitFor(() -> bookmarkMarker(map, 1) != null, 5000));
        // The assertion requires the click to be reported as handled.
        assertTrue(map.performMarkerClick(bookmarkMarker(map, 1)));
        host.pump(100);
        String screen = host.screenText();
        assertTrue(screen, screen.contains("Tan Son Nhat Airport"));
        assertTrue(screen, screen.contains("58 Truong Son, Ward 2, Tan Binh District"));
        assertTrue(screen, screen.contains("Domestic terminal pickup at gate A4"));
    }

    @Test
    public void aFailedBookmarkLoadIsTriedAgainAfterAPause() {
        // The original call is kept so it can be put back once the failure has been seen.
        Backend.Call bookmarks = StubServers.backend.replace("GetAllBookmarkLocations", answered(Backend.NOT_JSON));
        HomeActivity home = signIn();
        assertTrue(host.waitFor(() -> answers > 0, 5000));
        host.pump(1000);
        // After a further second answers is still 1: the second try waits for a pause longer than
        // that.
        assertEquals(1, answers);
        StubServers.backend.replace("GetAllBookmarkLocations", bookmarks);
        // Putting the original call back lets the next try load the bookmarks, so marker 1 shows
        // up.
        assertTrue(host.waitFor(() -> bookmarkMarker(map(home), 1) != null, 5000));
    }

    @Test
    public void eachDrawerEntryOpensItsScreenOrActs() {
        HomeActivity home = signIn();
        // entries and screens are parallel: entry i must open screen i, so both must keep the same
        // order.
        int[] entries = {R.string.menu_place_directory, R.string.menu_booking_calendar, R.string.menu_report,
                R.string.menu_loyal_customers};
        List<Class<? extends Activity>> screens = Arrays.asList(LocationBookmarkActivity.class,
                BookingActivity.class, ReportActivity.class, LoyalCustomersActivity.class);
        for (int i = 0; i < screens.size(); i++) {
            openDrawerEntry(home, entries[i]);
            // Each screen is closed straight away and Home must be on top again before the next
            // entry is tapped.
            host.waitForActivity(screens.get(i), 5000).finish();
            host.waitForActivity(HomeActivity.class, 5000);
        }
        // The account and logout entries open dialogs instead of screens; each is dismissed so the
        // next entry can be reached.
        openDrawerEntry(home, R.string.menu_account_title);
        assertTrue(host.screenText().contains(home.getString(R.string.owner_name_title)));
        ShadowDialog.getLatestDialog().dismiss();
        openDrawerEntry(home, R.string.menu_logout);
        assertTrue(host.screenText().contains(home.getString(R.string.sign_out)));
        ShadowDialog.getLatestDialog().dismiss();
        openDrawerEntry(home, R.string.menu_debug);
        // The debug entry sets the process-wide showLog flag.
        assertTrue(ValsaBexDriverApp.applicationData.showLog);
    }

    @Test
    public void theAccountDialogShowsTheDriverAndTheVehicle() {
        HomeActivity home = signIn();
        openDrawerEntry(home, R.string.menu_account_title);
        String message = host.screenText();
        for (String line : new String[] {"Owner: Tran Thi Binh", "Driver: Nguyen Van An", "Phone: 0901234567",
                "Area: Ho Chi Minh, Vietnam", "Vehicle type: Toyota - Vios", "Seats: 4", "Plate number: 51A-123.45"}) {
            assertTrue(message, message.contains(line));
        }
        ShadowDialog.getLatestDialog().dismiss();

        // Settings that hold no names, phone, area or plate: the dialog leaves those lines out.
        AppSetting settings = AppSetting.getCurrent();
        // City and Country are both cleared, so no Area line can be built.
        settings.OwnerName = settings.DriverName = settings.DriverPhone = settings.City = settings.Country = null;
        settings.PlateNumber = null;
        openDrawerEntry(home, R.string.menu_report);
        host.waitForActivity(ReportActivity.class, 5000).finish();
        host.waitForActivity(HomeActivity.class, 5000);
        openDrawerEntry(home, R.string.menu_account_title);
        message = host.screenText();
        // Vehicle type and Seats stay on adjacent lines, with no blank line left where the cleared
        // lines were.
        assertTrue(message, message.contains("Vehicle type: Toyota - Vios\nSeats: 4"));
        for (String title : new String[] {"Owner:", "Driver:", "Phone:", "Area:", "Plate number:"}) {
            assertFalse(message, message.contains(title));
        }
    }

    @Test
    public void theDebugToggleShowsTheJourneyLog() {
        HomeActivity home = signIn();
        fix(LAT, LNG, 1000);
        openDrawerEntry(home, R.string.menu_debug);
        // The toast text is checked exactly, as the app shows it.
        assertEquals("Hien thi log de kiem tra", ShadowToast.getTextOfLatestToast());
        DriverJourneyActivity journey = directPickup(home);
        // showLog, set by the debug entry, carries over to the journey screen and makes tv_debug
        // visible there.
        assertEquals(View.VISIBLE, journey.findViewById(R.id.tv_debug).getVisibility());
    }

    @Test
    public void aRestartDuringAPickupOpensThePickupScreenAtItsStep() throws Exception {
        signIn();
        fix(LAT, LNG, 1000);
        // A request is pushed to the signed-in driver, whose screen then shows the offer.
        Backend.Request request = StubServers.vehicleRequest(LAT2, LNG2, LAT, LNG, 101, 1);
        CustomerPickup1Activity offer = host.waitForActivity(CustomerPickup1Activity.class, 5000);
        offer.findViewById(R.id.btn_pickup_customer).performClick();
        host.waitForActivity(CustomerPickup2Activity.class, 5000);
        // Accepting the offer moves the backend request to CONFIRMED.
        assertEquals(Backend.CONFIRMED, request.status);

        host.restart();
        host.launch();
        // After the restart the app reopens the second pickup step with the same customer.
        CustomerPickup2Activity pickup = host.waitForActivity(CustomerPickup2Activity.class, 8000);
        assertTrue(host.screenText(), host.screenText().contains("Le Thi Hoa"));
        fix(LAT, LNG, 5000);
        // A position 5 s later at the pickup point makes the arrive button visible.
        assertTrue(host.waitFor(() -> pickup.findViewById(R.id.btn_arrive_customer_location).getVisibility() == View.VISIBLE, 3000));

        // Status 6: the server already has the driver at the pickup point; the screen waits for the customer.
        synchronized (StubServers.backend) {
            // Changed under the backend's lock because the stub servers read it on their own
            // threads.
            request.status = Backend.ARRIVED;
        }
        host.restart();
        host.launch();
        CustomerPickup2Activity waiting = host.waitForActivity(CustomerPickup2Activity.class, 8000);
        assertTrue(host.waitFor(() -> waiting.findViewById(R.id.btn_begin).getVisibility() == View.VISIBLE, 3000));

        // Any other status (the customer cancelled meanwhile): Home frees the driver and forgets the request.
        synchronized (StubServers.backend) {
            request.status = Backend.CANCELED_BY_CLIENT;
            // available is set false first, so its later return to true proves the app freed the
            // driver again.
            StubServers.backend.available = false;
        }
        host.restart();
        host.launch();
        // RequestId 0 means the app has dropped the cancelled request from its saved settings.
        assertTrue(host.waitFor(() -> StubServers.backend.available && AppSetting.getCurrent().RequestId == 0, 5000));
        host.waitForActivity(HomeActivity.class, 1000);
    }

    @Test
    public void aRestartDuringAJourneyResumesItWithItsSavedRoute() throws Exception {
        HomeActivity home = signIn();
        fix(LAT, LNG, 1000);
        DriverJourneyActivity journey = directPickup(home);
        // Three positions 10 s apart, each 0.001 degrees (about 111 m) further north, build up the
        // route line.
        fix(LAT + 0.001, LNG, 10000);
        fix(LAT + 0.002, LNG, 10000);
        fix(LAT + 0.003, LNG, 10000);
        host.pump(500);
        // The first polyline is taken as the driven route; more than one point means it was
        // actually drawn.
        List<LatLng> route = map(journey).getPolylines().get(0).getPoints();
        assertTrue(route.size() > 1);

        host.restart();
        host.launch();
        journey = host.waitForActivity(DriverJourneyActivity.class, 8000);
        // The route drawn after the restart must equal the one drawn before it, point for point.
        assertEquals(route, map(journey).getPolylines().get(0).getPoints());
    }

    @Test
    public void aRestartWithAPaymentPendingOpensThePaymentScreenUntilItIsCollected() throws Exception {
        HomeActivity home = signIn();
        fix(LAT, LNG, 1000);
        directPickup(home);
        // The journey was finished and the payment screen saved its state, as DriverCollectPaymentActivity does.
        CollectionPaymentState state = CollectionPaymentState.getCurrent();
        state.beginJourneyAddress = "1 Cong Xa Paris";
        state.endJourneyAddress = "36 Le Loi";
        state.destinationLatitude = LAT2;
        state.destinationLongitude = LNG2;
        state.totalDistance = 5.2;
        state.totalFare = 65000;
        state.save();
        // driverCollectionPayment set to 1 marks a payment as still to be collected.
        AppSetting.getCurrent().driverCollectionPayment = 1;
        AppSetting.getCurrent().save();

        host.restart();
        host.launch();
        DriverCollectPaymentActivity payment = host.waitForActivity(DriverCollectPaymentActivity.class, 8000);
        assertEquals("36 Le Loi", text(payment, R.id.tv_end_journey));
        // 65000 is shown with a thousands separator as "65,000".
        assertEquals("65,000", text(payment, R.id.tv_total_fare));

        // Paid in cash; the next journey, reopened from the launcher, is a journey again.
        payment.findViewById(R.id.btn_cash_payment).performClick();
        // Paying in cash moves on to the bill screen.
        host.waitForActivity(DriverJourneyBillActivity.class, 5000);
        host.launch();
        home = host.waitForActivity(HomeActivity.class, 5000);
        fix(LAT2, LNG2, 60000);
        Activity journey = directPickup(home);
        // Launching again while the new journey runs must land on that journey, not on the old
        // payment screen, so the cash payment must have cleared the pending flag.
        host.launch();
        // The wait ends on whichever screen comes up first, and the next line then requires it to
        // be the journey.
        assertTrue(host.waitFor(() -> host.top() != journey && (host.top() instanceof DriverJourneyActivity
                || host.top() instanceof DriverCollectPaymentActivity), 8000));
        assertTrue(host.top() instanceof DriverJourneyActivity);
    }

    /** The journey's backup as the app writes it, read back by a new process (no pickup address set yet). */
    @Test
    public void aSavedJourneyIsReadBackWithItsCustomerAndRoute() {
        // Three points: the start, one about 111 m north, and the second place.
        List<LatLng> route = Arrays.asList(new LatLng(LAT, LNG), new LatLng(LAT + 0.001, LNG), new LatLng(LAT2, LNG2));
        ValsaBexDriverApp.ApplicationData data = ValsaBexDriverApp.applicationData;
        data.requestID = 42;
        data.clientID = 101;
        data.customerName = "Le Thi Hoa";
        data.customerPhone = "0912345678";
        data.beginJourneyAddress = "1 Cong Xa Paris";
        // The 2 passed here is read back as intLastUpdatedJourneyHistory.
        new IncompleteJourney().updateIncompleteJourney(route, 2);

        // A new ApplicationData, made as an inner instance of the current app, starts with none of
        // the values set above, as a new process would.
        data = ValsaBexDriverApp.applicationData = ValsaBexDriverApp.getCurrent().new ApplicationData();
        new IncompleteJourney().loadIncompleteJourneyInfo();
        assertEquals(42, data.requestID);
        assertEquals("Le Thi Hoa", data.customerName);
        assertEquals("0912345678", data.customerPhone);
        assertEquals("1 Cong Xa Paris", data.beginJourneyAddress);
        assertEquals(2, data.intLastUpdatedJourneyHistory);
        // The route comes back as an equal list of the same three points.
        assertEquals(route, data.incompleteJourney);
    }

    /** After a restart the check of a saved trip gets a reply that is no JSON: it is asked again after a pause. */
    @Test
    public void aFailedCheckOfTheSavedTripIsTriedAgainAfterAPause() throws Exception {
        signIn();
        // A trip that ended meanwhile.
        AppSetting.getCurrent().RequestId = StubServers.backend.trips().get(0).id;
        AppSetting.getCurrent().save();
        // The original detail call is kept so it can be put back later.
        Backend.Call state = StubServers.backend.replace("GetVehicleRequestDetail", answered(Backend.NOT_JSON));
        host.restart();
        host.launch();
        host.waitForActivity(HomeActivity.class, 8000);
        assertTrue(host.waitFor(() -> answers > 0, 5000));
        host.pump(1000);
        // Still one reply after a further second: the check is not repeated at once.
        assertEquals(1, answers);
        StubServers.backend.replace("GetVehicleRequestDetail", state);
        // Once the real reply comes, the ended trip is dropped and RequestId goes back to 0.
        assertTrue(host.waitFor(() -> AppSetting.getCurrent().RequestId == 0, 5000));
    }

    @Test
    public void inTheBackgroundFixesAreUploadedThrottledAndRecordedAsWaypoints() {
        HomeActivity home = signIn();
        fix(LAT, LNG, 1000);
        directPickup(home);
        // host.home() sends the app to the background with the journey still running.
        host.home();
        // The live list is kept; new points are appended, so only the part after recorded is
        // compared at the end.
        List<LatLng> wayPoints = ValsaBexDriverApp.applicationData.wayPoints;
        int recorded = wayPoints.size();

        fix(LAT2, LNG2, 60000);
        // A minute after the last position, the first background position is sent.
        assertTrue(host.waitFor(() -> StubServers.backend.lastLat == LAT2, 3000));
        fix(LAT2 + 0.001, LNG2, 5000);
        // 0.3 degrees of latitude is about 33 km; in 5 s that is about 6.7 km/s, so the position
        // is rejected.
        fix(LAT2 + 0.3, LNG2, 5000);          // 33 km in 5 s: a bad fix
        host.pump(300);
        // lastLat is still LAT2: the 111 m step 5 s later was recorded but not sent, and the bad
        // position was neither.
        assertEquals(LAT2, StubServers.backend.lastLat, 1e-9);
        // A small step from the rejected point, given a full MAX_TIME_NEED_UPDATE_LOCATION later,
        // is accepted and sent.
        fix(LAT2 + 0.301, LNG2, ConstantVariable.MAX_TIME_NEED_UPDATE_LOCATION);
        assertTrue(host.waitFor(() -> StubServers.backend.lastLat == LAT2 + 0.301, 3000));
        // The recorded waypoints hold the throttled step but not the bad position.
        assertEquals(Arrays.asList(new LatLng(LAT2, LNG2), new LatLng(LAT2 + 0.001, LNG2),
                new LatLng(LAT2 + 0.301, LNG2)), wayPoints.subList(recorded, wayPoints.size()));
    }

    // ---- helpers ----

    private Marker taxiMarker(HomeActivity home) {
        // Waits up to 3 s for the untitled taxi marker before reading it, so get() below cannot
        // fail on an empty result.
        assertTrue(host.waitFor(() -> map(home).getMarkers().stream().anyMatch(m -> m.getTitle() == null), 3000));
        return map(home).getMarkers().stream().filter(m -> m.getTitle() == null).findFirst().get();
    }

    private static Marker bookmarkMarker(GoogleMap map, int bookmarkId) {
        // Returns null when no marker has that title, which lets waitFor keep polling until the
        // bookmarks load.
        return map.getMarkers().stream().filter(m -> String.valueOf(bookmarkId).equals(m.getTitle()))
                .findFirst().orElse(null);
    }
}
