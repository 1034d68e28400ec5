/*
 * Robolectric tests that walk the driver app through a ride request against stub servers: the
 * coordinator pushes an offer, and the test taps buttons on the offer and pickup screens, feeds
 * location fixes and answers dialogs. It then checks screen text, map markers, polylines and
 * circles, and the request's status as held by the stub backend. Each test starts with
 * signInAndWait, and most go on with offer() and accept(), which return the stub request and the
 * pickup activity that later steps act on. Every read or change of backend state is made while
 * holding StubServers.backend's monitor.
 */
package com.valsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.stubs.Backend;
import com.valsabex.stubs.StubServers;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A vehicle request from the coordinator, its answer, the drive to the pickup and the begin of the journey. */
public class RidePickupJobsTest extends JobTestBase {
    // The driver waits at 1 Cong Xa Paris; the customer is at 36 Le Loi, 815 m to the south (places.json).
    private static final double DRIVER_LAT = 10.7798, DRIVER_LNG = 106.6990;
    private static final double PICKUP_LAT = 10.7725, PICKUP_LNG = 106.6980;
    /**
     * Passed as the client id to every vehicleRequest; the name and phone asserted later on the
     * pickup screen and in the call intent come from this client.
     */
    private static final int CLIENT = 101; // Le Thi Hoa, 0912345678

    @Test
    public void vehicleRequestOpensTheOfferWithMapDistanceAndCountdown() {
        signInAndWait();
        // The pickup point comes first, then a second coordinate pair that no assertion in these
        // tests reads.
        StubServers.vehicleRequest(PICKUP_LAT, PICKUP_LNG, 10.7767, 106.7031, CLIENT, 1);
        CustomerPickup1Activity offer = host.waitForActivity(CustomerPickup1Activity.class, 10000);
        // Polls instead of asserting at once, because the map is filled after the activity opens.
        assertTrue(host.waitFor(() -> map(offer).getMarkers().size() == 2, 5000));
        assertTrue(host.screenText().contains("Distance to the customer: 815 m"));
        // (?s) lets the dot match line breaks in the joined screen text, and \d+ accepts whatever
        // second the countdown shows at that moment.
        assertTrue(host.screenText().matches("(?s).*Pick up customer \\(\\d+s\\).*"));
        // reported() scans the messages the backend received for a Driver.VehicleRequest message
        // with exactly this content.
        assertTrue(host.waitFor(() -> reported("Displayed the screen to confirm/refuse pickup client."), 5000));

        // Another app's screen comes over the offer (as an incoming call's does) and closes: both markers show again.
        leaveAndComeBack(() -> assertTrue(host.waitFor(() -> !host.otherApps.isEmpty(), 5000)));
        // The markers are checked again after the return, so they must be present once the offer
        // is back on top.
        assertTrue(host.waitFor(() -> map(offer).getMarkers().size() == 2, 5000));
    }

    @Test
    public void vehicleRequestWakesTheAppInTheBackground() {
        signInAndWait();
        // The app is sent home before the request arrives, so the offer must be opened from the
        // background; the first of the two reports checked below marks that path.
        host.home();
        StubServers.vehicleRequest(PICKUP_LAT, PICKUP_LNG, 10.7767, 106.7031, CLIENT, 1);
        host.waitForActivity(CustomerPickup1Activity.class, 10000);
        assertTrue(host.waitFor(() -> host.screenText().contains("Distance to the customer: 815 m"), 5000));
        assertTrue(host.waitFor(() -> reported("Called when Driver is running in background.")
                && reported("Displayed the screen to confirm/refuse pickup client."), 5000));
    }

    @Test
    public void acceptConfirmsTheRequestAndOpensTheDriveToTheCustomer() {
        signInAndWait();
        Backend.Request request = offer();
        accept();
        assertTrue(host.waitFor(() -> host.screenText().contains("Customer: Le Thi Hoa"), 5000));
        assertTrue(host.screenText().contains("Phone: 0912345678"));
        assertTrue(host.screenText().contains("Pickup address: 36 Le Loi"));
        // Accepting changes the backend status from OFFERED to CONFIRMED.
        assertEquals(Backend.CONFIRMED, status(request));
    }

    /** The server refuses a late confirm, and one of a request another driver took; each is told and closes the offer. */
    @Test
    public void acceptTooLateOrAfterAnotherDriverIsRefused() {
        signInAndWait();
        Backend.Request late = offer();
        // The request's creation time is shifted under the backend's lock, the same lock status()
        // and reported() read under.
        synchronized (StubServers.backend) {
            late.created -= 60000; // made a minute ago: the confirm window has closed
        }
        // The button is tapped directly instead of through accept(), which would wait for a pickup
        // screen that never opens here.
        host.top().findViewById(R.id.btn_pickup_customer).performClick();
        answerDialog(text(R.string.confirm_time_out));
        host.waitForActivity(HomeActivity.class, 5000);

        Backend.Request taken = offer();
        // This second offer is refused for a different reason: the request is marked as taken, not
        // aged.
        StubServers.takenByOtherDriver(taken.id);
        host.top().findViewById(R.id.btn_pickup_customer).performClick();
        answerDialog(text(R.string.other_driver_picked_up));
        host.waitForActivity(HomeActivity.class, 5000);
        // The refused confirm leaves the late request at OFFERED.
        assertEquals(Backend.OFFERED, status(late));
    }

    @Test
    public void declineClosesTheOfferWithoutConfirming() {
        signInAndWait();
        Backend.Request request = offer();
        host.top().findViewById(R.id.btn_refuse).performClick();
        answerDialog(text(R.string.refuse_pickup_customer_msg));
        host.waitForActivity(HomeActivity.class, 5000);
        // Refusing closes the offer but leaves the request OFFERED on the backend.
        assertEquals(Backend.OFFERED, status(request));
    }

    @Test
    public void offerClosesWhenItsCountdownRunsOut() {
        signInAndWait();
        synchronized (StubServers.backend) {
            // A one-second confirm limit makes the countdown run out quickly; the 10 s waits below
            // leave room for the timeout dialog and the return home.
            StubServers.backend.seed.addProperty("MaxSecondsToConfirm", 1);
        }
        offer();
        assertTrue(host.waitFor(() -> host.screenText().contains(text(R.string.confirm_time_out)), 10000));
        host.waitForActivity(HomeActivity.class, 10000);
    }

    /** A cancel while the offer shows, and one after the accept; each time the next request is offered again. */
    @Test
    public void customerCancelShowsTheReasonAndFreesTheDriver() {
        signInAndWait();
        Backend.Request offered = offer();
        StubServers.cancelRequest(offered.id, "Found another taxi");
        // The dialog is found by the cancel reason the backend sent, so the reason text must
        // appear in its message.
        answerDialog("Found another taxi");
        host.waitForActivity(HomeActivity.class, 5000);

        Backend.Request accepted = offer();
        accept();
        StubServers.cancelRequest(accepted.id, "Changed my plans");
        answerDialog("Changed my plans");
        host.waitForActivity(HomeActivity.class, 5000);
        // This offer passes only if the offer screen opens again, which shows the driver was freed
        // after the cancel during the pickup.
        offer();
    }

    @Test
    public void driveToThePickupDrawsTheRouteAndReportsThePosition() {
        signInAndWait();
        offer();
        CustomerPickup2Activity pickup = accept();
        // A fix north of the pickup: the route is expected to start here and end at the customer.
        fix(10.7790, 106.6988);
        // Requires more than two points, so the route must have points between its two ends.
        assertTrue(host.waitFor(() -> route(pickup).size() > 2, 5000));
        List<LatLng> route = route(pickup);
        assertEquals(new LatLng(10.7790, 106.6988), route.get(0));
        assertEquals(new LatLng(PICKUP_LAT, PICKUP_LNG), route.get(route.size() - 1));
        assertTrue(host.waitFor(() -> {
            synchronized (StubServers.backend) {
                // Exact double comparison: the backend is expected to receive the fix values
                // unchanged.
                return StubServers.backend.lastLat == 10.7790 && StubServers.backend.lastLng == 106.6988;
            }
        }, 5000));

        // Centred on the driver, the map follows the driver's next position.
        pickup.findViewById(R.id.ibtn_center_map).performClick();
        fix(10.7780, 106.6986);
        // Gives the camera 200 ms to move before its target is read.
        host.pump(200);
        assertEquals(new LatLng(10.7780, 106.6986), map(pickup).getCameraPosition().target);
    }

    @Test
    public void cancelPickupSendsTheChosenReason() {
        signInAndWait();
        Backend.Request request = offer();
        accept();
        AlertDialog dialog = openCancelDialog();
        ListView reasons = dialog.getListView();
        // Four reasons, matching the count openCancelDialog waited for.
        assertEquals(4, reasons.getCount());
        // Row index 1 is the second reason; its text is asserted as the stored cancel reason
        // below.
        tapRow(reasons, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForActivity(HomeActivity.class, 5000);
        assertEquals(Backend.CANCELED_BY_DRIVER, status(request));
        assertEquals("Customer does not answer the phone", request.cancelReason);
    }

    /** 815 m from the customer the driver is warned first; confirmed, the arrival reaches the server. */
    @Test
    public void arrivedFarAwayIsConfirmedAfterAWarningAndShowsBegin() {
        signInAndWait();
        Backend.Request request = offer();
        CustomerPickup2Activity pickup = accept();
        fix(DRIVER_LAT, DRIVER_LNG);
        View arrive = pickup.findViewById(R.id.btn_arrive_customer_location);
        // The driver taps Arrived once the route to the customer shows, and with it the distance.
        assertTrue(host.waitFor(() -> arrive.getVisibility() == View.VISIBLE && route(pickup).size() > 2, 5000));
        arrive.performClick();
        // The warning is found by the distance in its message: 815 m from the driver's fix to the
        // pickup.
        answerDialog("815 m");
        assertTrue(host.waitFor(() -> pickup.findViewById(R.id.btn_begin).getVisibility() == View.VISIBLE, 5000));
        // After the arrival the Arrived button is hidden while Begin shows.
        assertEquals(View.INVISIBLE, arrive.getVisibility());
        assertTrue(host.screenText().contains(text(R.string.ttv_waiting_for_pickup_customer) + " 36 Le Loi"));
        assertEquals(Backend.ARRIVED, status(request));
    }

    /**
     * With no route found the driver far away is still warned; an arrival, then a begin, that the server refuses as
     * an invalid request frees the driver for the next request.
     */
    @Test
    public void arrivalWithoutARouteIsWarnedAndAnInvalidRequestFreesTheDriver() {
        signInAndWait();
        // With the route service stopped no route can be drawn, so the map shows both points
        // instead.
        StubServers.google.stop();
        // replace returns the handler it displaces; it is kept so the real arrival answer can be
        // restored for the second half.
        Backend.Call arrived = StubServers.backend.replace("DriverPickupNotice", RidePickupJobsTest::invalidRequest);
        offer();
        CustomerPickup2Activity pickup = accept();
        fix(DRIVER_LAT, DRIVER_LNG);
        // The centre of the box around driver and pickup; for these fixes it is about (10.77615,
        // 106.6985), halfway in each coordinate.
        LatLng between = LatLngBounds.builder().include(new LatLng(DRIVER_LAT, DRIVER_LNG))
                .include(new LatLng(PICKUP_LAT, PICKUP_LNG)).build().getCenter();
        // The camera is expected to frame both points when no route exists.
        assertTrue(host.waitFor(() -> between.equals(map(pickup).getCameraPosition().target), 5000));
        View arrive = pickup.findViewById(R.id.btn_arrive_customer_location);
        arrive.performClick();
        answerDialog("815 m");
        answerDialog(text(R.string.invalid_request_id_msg));
        host.waitForActivity(HomeActivity.class, 5000);
        // The request id saved in the settings is reset to 0 once the server calls the request
        // invalid.
        assertEquals(0, AppSetting.getCurrent().RequestId);

        StubServers.backend.replace("DriverPickupNotice", arrived);
        StubServers.backend.replace("DriverBeginTrip", RidePickupJobsTest::invalidRequest);
        offer();
        CustomerPickup2Activity next = accept();
        // A fix close to the pickup, so the arrival below raises no distance warning and needs no
        // dialog answer.
        fix(10.7727, 106.6981);
        // The circle appearing shows the near-customer state is reached before Arrived is tapped.
        assertTrue(host.waitFor(() -> map(next).getCircles().size() == 1, 5000));
        next.findViewById(R.id.btn_arrive_customer_location).performClick();
        View begin = next.findViewById(R.id.btn_begin);
        assertTrue(host.waitFor(() -> begin.getVisibility() == View.VISIBLE, 5000));
        begin.performClick();
        answerDialog(text(R.string.invalid_request_id_msg));
        host.waitForActivity(HomeActivity.class, 5000);
        assertEquals(0, AppSetting.getCurrent().RequestId);
        offer();
    }

    /** The server's answer for a request it no longer holds. */
    private static void invalidRequest(JsonObject in, JsonObject out) {
        // Fills the response object; the arrival and begin handlers above are swapped for this to
        // force the invalid-request path.
        out.addProperty("IsSuccess", false);
        out.addProperty("ErrorMessage", "INVALID_REQUEST_ID");
    }

    /** Back from the call, the route to the customer is drawn again. */
    @Test
    public void phoneTheCustomerStartsACall() {
        signInAndWait();
        offer();
        CustomerPickup2Activity pickup = accept();
        fix(10.7790, 106.6988);
        assertTrue(host.waitFor(() -> route(pickup).size() > 2, 5000));
        pickup.findViewById(R.id.btn_phone_customer).performClick();
        assertTrue(host.waitFor(() -> !host.otherApps.isEmpty(), 5000));
        // The first intent the app sent to another app is expected to be the call.
        Intent call = host.otherApps.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0912345678", call.getDataString());

        // Returning from the call and giving a new fix must redraw the route from that fix.
        host.back();
        fix(10.7785, 106.6987);
        assertTrue(host.waitFor(() -> route(pickup).size() > 2, 5000));
        assertEquals(new LatLng(10.7785, 106.6987), route(pickup).get(0));
    }

    /** Near the customer the route gives way to a distance circle; arrival, then begin opens the journey. */
    @Test
    public void beginJourneySavesTheFaresAndOpensTheJourney() {
        signInAndWait();
        Backend.Request request = offer();
        CustomerPickup2Activity pickup = accept();
        fix(10.7727, 106.6981);
        // Near the customer the map draws a single circle and, as the next line checks, no route
        // line.
        assertTrue(host.waitFor(() -> map(pickup).getCircles().size() == 1, 5000));
        assertTrue(map(pickup).getPolylines().isEmpty());
        View arrive = pickup.findViewById(R.id.btn_arrive_customer_location);
        arrive.performClick();
        View begin = pickup.findViewById(R.id.btn_begin);
        assertTrue(host.waitFor(() -> begin.getVisibility() == View.VISIBLE, 5000));
        begin.performClick();
        // Begin is followed by the journey screen; the 10 s allows for the backend round trip.
        host.waitForActivity(DriverJourneyActivity.class, 10000);
        assertEquals(Backend.ON_TRIP, status(request));
        AppSetting setting = AppSetting.getCurrent();
        JsonObject fare = StubServers.backend.fare;
        // A delta of 0 demands exact equality: each fare value is expected to be copied unchanged
        // into the current settings.
        assertEquals(fare.get("FlagDownPrice").getAsDouble(), setting.flagDownPrice, 0);
        assertEquals(fare.get("BasicPrice").getAsDouble(), setting.basicPrice, 0);
        assertEquals(fare.get("BasicPriceFromKm").getAsDouble(), setting.basicPriceFromKm, 0);
        assertEquals(fare.get("ExtendPrice").getAsDouble(), setting.extendPrice, 0);
        assertEquals(fare.get("ExtendPriceFromKm").getAsDouble(), setting.extendPriceFromKm, 0);
    }

    /** Signs in, waits for the coordinator link and gives the driver's position. */
    private void signInAndWait() {
        signIn();
        // Waits for exactly one coordinator connection before any request is pushed.
        assertTrue(host.waitFor(() -> StubServers.coordinator.connected() == 1, 10000));
        // The offer's distance is measured from this fix, giving the 815 m seen on the offer
        // screen.
        fix(DRIVER_LAT, DRIVER_LNG);
    }

    /** The coordinator offers a ride from 36 Le Loi; the offer screen shows its distance. */
    private Backend.Request offer() {
        Backend.Request request = StubServers.vehicleRequest(PICKUP_LAT, PICKUP_LNG, 10.7767, 106.7031, CLIENT, 1);
        host.waitForActivity(CustomerPickup1Activity.class, 10000);
        // Only the label is awaited, not a number, so callers that later change the driver's fix
        // still pass.
        assertTrue(host.waitFor(() -> host.screenText().contains("Distance to the customer"), 5000));
        return request;
    }

    private CustomerPickup2Activity accept() {
        host.top().findViewById(R.id.btn_pickup_customer).performClick();
        // Returns the pickup activity so callers can read its map and buttons.
        return host.waitForActivity(CustomerPickup2Activity.class, 10000);
    }

    private AlertDialog openCancelDialog() {
        // The reasons load when the screen opens.
        assertTrue(host.waitFor(() -> ValsaBexDriverApp.applicationData.cancelReasons.size() == 4, 5000));
        host.top().findViewById(R.id.btn_cancel_pickup_customer).performClick();
        // The cancel dialog is taken to be the latest dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Waits for a dialog showing the text and taps its positive button. It is looked for among every dialog shown:
     * Home, behind the offer, may open its progress dialog after it.
     */
    private void answerDialog(String text) {
        // A one-element array lets the polling lambda hand the found dialog back, since it cannot
        // assign a local variable.
        AlertDialog[] found = new AlertDialog[1];
        assertTrue(host.waitFor(() -> (found[0] = showingDialog(text)) != null, 10000));
        found[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog showingDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private String text(int id) {
        // Resolves a string resource through the app under test, so assertions follow the app's
        // own wording.
        return host.app.getString(id);
    }

    private static int status(Backend.Request request) {
        synchronized (StubServers.backend) {
            // Read under the backend's lock, the same lock the tests take when changing requests.
            return request.status;
        }
    }

    private static boolean reported(String content) {
        synchronized (StubServers.backend) {
            for (JsonObject m : StubServers.backend.receivedMessages) {
                // Only messages of type Driver.VehicleRequest with exactly this content count;
                // partial matches do not.
                if (m.get("MessageType").getAsString().equals("Driver.VehicleRequest")
                        && m.get("MessageContent").getAsString().equals(content)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static List<LatLng> route(android.app.Activity activity) {
        List<Polyline> lines = map(activity).getPolylines();
        // Only the first polyline is read; with none drawn an empty list is returned, so size
        // checks give 0 instead of failing on get(0).
        return lines.isEmpty() ? List.of() : lines.get(0).getPoints();
    }}
