package com.valsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.valsabex.driver.entity.AppSetting;
import com.valsabex.stubs.Backend;
import com.valsabex.stubs.StubServers;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The journey from its start to the bill, and the direct pickups from Home and from the customer search. */
public class RideJourneyJobsTest extends JobTestBase {
    // Le Loi, District 1; the taxi drives north from there, 133 m every 6 s, and is at Cong Xa Paris after 6 fixes.
    private static final double START_LAT = 10.7725, START_LNG = 106.6980, STEP = 0.0012;
    /**
     * Counts the drive's fixes in this test. JUnit makes a new instance for each test, so each
     * test starts at 0.
     */
    private int fixes;

    @Test
    public void journeyRecordsItsRouteDistanceAndFareAndUploadsThem() {
        // Signs in, gives the first fix at the start position, waits for Home's address and
        // confirms a direct pickup.
        DriverJourneyActivity journey = startJourneyFromHome();
        drive(12);
        Backend.Request request = StubServers.backend.openRequest();
        // The wait requires exactly ten GPS points but at least ten route points on the backend
        // after twelve fixes.
        assertTrue(host.waitFor(() -> request.gpsLocations.size() == 10 && request.locations.size() >= 10, 5000));

        List<LatLng> route = map(journey).getPolylines().get(0).getPoints();
        assertTrue(route.size() >= 10);
        // The last point of the drawn route must be the latest fix, to within 1e-6 degrees.
        assertEquals(position(fixes).latitude, route.get(route.size() - 1).latitude, 1e-6);
        assertEquals("1.5", text(journey, R.id.tv_km_distance_value));
        assertEquals("27", text(journey, R.id.tv_thousand_fare_value));
        // The unfinished journey is kept in shared preferences as JSON holding the request id and
        // the route points, including the latest latitude.
        String backup = host.app.getSharedPreferences("IncompleteJourney", Context.MODE_PRIVATE).getString("IncompleteJourney", "");
        assertTrue(backup.contains("\"RequestID\":" + request.id));
        assertTrue(backup.contains("(" + route.get(route.size() - 1).latitude + ","));
        // The backend's distance for the request must be within 0.1 km of the 1.5 km shown.
        assertEquals(1.5, request.distanceKm, 0.1);
    }

    @Test
    public void destinationIsSetByLongPressOrByTypedAddress() {
        DriverJourneyActivity journey = startJourneyFromHome();
        drive(2);
        LatLng pressed = new LatLng(10.7290, 106.7190);
        // A long press on the map must put exactly one marker on the pressed point.
        map(journey).performMapLongClick(pressed);
        assertEquals(1, markersAt(journey, pressed));

        journey.findViewById(R.id.btn_des_address).performClick();
        AlertDialog dialog = dialog();
        // The typed address goes into the first EditText found in the dialog's view tree.
        findEditText(dialog.getWindow().getDecorView()).setText("Xuan Thuy");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(100);
        assertEquals(1, markersAt(journey, new LatLng(10.8033, 106.7336)));
        // After the typed address is accepted, the destination marker moves there and none is left
        // on the pressed point.
        assertEquals(0, markersAt(journey, pressed));
    }

    @Test
    public void finishShowsThePaymentScreenWithTheEndAddress() {
        DriverJourneyActivity journey = startJourneyFromHome();
        drive(6);
        // A fetch of the payment methods that fails is tried again after a pause, not at once.
        int[] calls = {0};
        // Every call to this path is counted and answered with a reply that is not JSON.
        Backend.Call methods = StubServers.backend.replace("GetValidPaymentMethods", (in, out) -> {
            calls[0]++;
            Backend.NOT_JSON.run(in, out);
        });
        journey.findViewById(R.id.btn_finish_journey).performClick();
        host.pump(1000);
        // After 1000 ms of pumping, the failed fetch must have run just once, so it is not retried
        // at once.
        assertEquals(1, calls[0]);
        // The original call is restored before the confirmation, so the retry after the pause can
        // succeed.
        StubServers.backend.replace("GetValidPaymentMethods", methods);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The payment screen comes only after the retry's pause, which skipUntil moves the clock
        // past.
        assertTrue(skipUntil(() -> host.top() instanceof DriverCollectPaymentActivity, 10000));
        DriverCollectPaymentActivity payment = (DriverCollectPaymentActivity) host.top();
        assertTrue(text(payment, R.id.tv_begin_journey).startsWith("36 Le Loi"));
        assertTrue(text(payment, R.id.tv_end_journey).startsWith("1 Cong Xa Paris"));
        assertEquals("0.7", text(payment, R.id.tv_total_distance));
        // Once the payment screen shows, the saved unfinished journey must be empty.
        assertEquals("", host.app.getSharedPreferences("IncompleteJourney", Context.MODE_PRIVATE).getString("IncompleteJourney", ""));
    }

    /**
     * The finish step runs while a route request waits behind a slow fetch of the payment methods that fails: the
     * payment screen opens, and the payment methods are fetched again.
     */
    @Test
    public void finishWhileARouteRequestWaitsAndThePaymentMethodsFetchFails() {
        DriverJourneyActivity journey = startJourneyFromHome();
        drive(4);
        int[] calls = {0};
        Backend.Call[] methods = new Backend.Call[1];
        methods[0] = StubServers.backend.replace("GetValidPaymentMethods", (in, out) -> {
            // The post-increment sees 0 only on the first call, so just that call sleeps 3000 ms
            // and fails; later calls go to the original.
            if (calls[0]++ > 0) {
                methods[0].run(in, out);
                return;
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.addProperty("IsSuccess", false);
            out.addProperty("ErrorMessage", "SERVICE_UNAVAILABLE");
        });
        journey.findViewById(R.id.btn_finish_journey).performClick();
        AlertDialog confirm = dialog();
        drive(1); // its route request waits behind the fetch
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advances the main looper by seven seconds of app time, past the 3000 ms failing fetch.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // The payment screen must show, and the payment methods list must be filled by a later,
        // successful fetch.
        assertTrue(skipUntil(() -> host.top() instanceof DriverCollectPaymentActivity
                && !ValsaBexDriverApp.applicationData.paymentMethodsList.isEmpty(), 10000));
        host.pump(500);
    }

    @Test
    public void cashPaymentEndsTheTripAndShowsTheBill() {
        DriverJourneyActivity journey = startJourneyFromHome();
        drive(4);
        // The id is kept so the request can be fetched by id once the trip has ended.
        long requestId = StubServers.backend.openRequest().id;
        DriverCollectPaymentActivity payment = finishJourney(journey);
        payment.findViewById(R.id.btn_cash_payment).performClick();
        DriverJourneyBillActivity bill = host.waitForActivity(DriverJourneyBillActivity.class, 5000);

        Backend.Request trip = StubServers.backend.getRequest(requestId);
        // Cash must end the trip with payment method 1 and a fare of 20000, shown as "20,000" on
        // the bill.
        assertEquals(Backend.ENDED, trip.status);
        assertEquals(1, trip.paymentMethodId);
        assertEquals(20000, trip.fare, 0);
        assertEquals("20,000", text(bill, R.id.tv_total_fare));
        // The app's current request id must be back to 0 once the bill shows.
        assertEquals(0, AppSetting.getCurrent().RequestId);
    }

    @Test
    public void companyPaymentWaitsForTheCompanysConfirmation() {
        DriverJourneyActivity journey = startJourneyForSearchedCustomer("0912345678");
        drive(3);
        long requestId = StubServers.backend.openRequest().id;
        DriverCollectPaymentActivity payment = finishJourney(journey);
        // The company button must be visible for this searched customer before the tap.
        assertEquals(View.VISIBLE, payment.findViewById(R.id.btn_company_payment).getVisibility());
        payment.findViewById(R.id.btn_company_payment).performClick();
        // The backend ends the trip at once, yet the screen stays on payment and shows the waiting
        // message until the company confirms.
        assertTrue(host.waitFor(() -> StubServers.backend.getRequest(requestId).status == Backend.ENDED, 5000));
        host.pump(200);
        assertTrue(host.screenText().contains(payment.getString(R.string.waiting_for_confirm)));
        assertSame(payment, host.top());

        StubServers.paymentConfirmed(requestId);
        assertTrue(host.waitFor(() -> host.screenText().contains(payment.getString(R.string.company_payment_confirm_ok_msg)), 5000));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForActivity(DriverJourneyBillActivity.class, 5000);
        assertEquals(0, AppSetting.getCurrent().RequestId);
    }

    @Test
    public void companyPaymentOverTheLimitHidesTheCompanyButton() {
        DriverJourneyActivity journey = startJourneyForSearchedCustomer("0912345678");
        drive(3);
        // client returns the stored object itself, so setting a limit of 10000 changes the
        // backend's data for customer 101, the customer picked in this test.
        client(101).addProperty("CompanyPaymentLimit", 10000);
        DriverCollectPaymentActivity payment = finishJourney(journey);
        payment.findViewById(R.id.btn_company_payment).performClick();
        // The company payment must be refused with the over-limit message; after it is dismissed
        // the button is invisible and the trip is still on trip.
        assertTrue(host.waitFor(() -> host.screenText().contains(payment.getString(R.string.can_not_pay_via_company_msg)), 5000));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(100);
        assertEquals(View.INVISIBLE, payment.findViewById(R.id.btn_company_payment).getVisibility());
        assertEquals(Backend.ON_TRIP, StubServers.backend.openRequest().status);
    }

    @Test
    public void billSavesAWalkInCustomerAsANewLoyalCustomer() {
        DriverJourneyActivity journey = startJourneyFromHome();
        drive(3);
        completeBill(payByCash(finishJourney(journey)));
        // The loyal customer just added is the last element of myClients.
        JsonObject added = StubServers.backend.myClients.get(StubServers.backend.myClients.size() - 1);
        // A walk-in customer is saved with client id 0, the non-resident name and a first pickup
        // count of 1.
        assertEquals(0, added.get("ClientId").getAsInt());
        assertEquals(journey.getString(R.string.nonresident_customer), added.get("ClientName").getAsString());
        assertEquals(1, added.get("PickupTimes").getAsInt());
    }

    @Test
    public void billCountsOneMorePickupForAKnownLoyalCustomer() {
        HomeActivity home = homeWithAddress();
        CustomerSearchActivity search = openCustomerSearch(home);
        // Tapping the special customers button lists the loyal customers instead of search
        // results.
        search.findViewById(R.id.btn_special_customers).performClick();
        DriverJourneyActivity journey = pickCustomer(search, "0912345678 - Le Thi Hoa");
        drive(3);
        completeBill(payByCash(finishJourney(journey)));
        // The list stays at two entries, so no new customer is added, and the known customer's
        // pickup count must reach four.
        assertEquals(2, StubServers.backend.myClients.size());
        assertEquals(4, StubServers.backend.myClients.get(0).get("PickupTimes").getAsInt());
    }

    @Test
    public void directPickupFromHomeStartsAJourneyAtTheDriversAddress() {
        HomeActivity home = homeWithAddress();
        // The address Home shows is read before the pickup, since it must become the request's
        // pickup address.
        String address = text(home, R.id.home_pickup_location);
        DriverJourneyActivity journey = directPickup(home);

        Backend.Request request = StubServers.backend.openRequest();
        // The pickup must open a request on trip with client id 0, Home's address, and the app's
        // current request id set to it.
        assertEquals(Backend.ON_TRIP, request.status);
        assertEquals(0, request.clientId);
        assertEquals(address, request.pickupAddress);
        assertEquals(request.id, AppSetting.getCurrent().RequestId);
        assertEquals(View.VISIBLE, journey.findViewById(R.id.rl_limo_show_calculation).getVisibility());
    }

    @Test
    public void directPickupFromHomeWithAPendingTripRestoresThatTrip() {
        // The pending trip is made on the backend before sign-in, so only the server knows of it.
        Backend.Request pending = pendingTrip();
        DriverJourneyActivity journey = startJourneyFromHome();
        // The journey must show the pending trip's customer instead of starting a new trip, and
        // the backend's open request must be that same trip.
        assertEquals(journey.getString(R.string.customer_name_header) + " Hoang Anh Dung", text(journey, R.id.tv_customer_name));
        assertEquals(pending.id, AppSetting.getCurrent().RequestId);
        assertEquals(pending, StubServers.backend.openRequest());
    }

    @Test
    public void customerSearchPicksACustomerForADirectPickup() {
        DriverJourneyActivity journey = startJourneyForSearchedCustomer("Hoa");
        assertEquals(journey.getString(R.string.customer_name_header) + " Le Thi Hoa", text(journey, R.id.tv_customer_name));
        // The journey must be for the searched customer, whose client id is 101.
        assertEquals(101, StubServers.backend.openRequest().clientId);
    }

    /** The search and the loyal list each get a reply that is no JSON, and are asked again. */
    @Test
    public void customerSearchAndLoyalListOutlastRepliesThatAreNoJson() {
        CustomerSearchActivity search = openCustomerSearch(homeWithAddress());
        ListView list = search.findViewById(R.id.lsv_customers);
        // answered counts each reply in the inherited answers field; replace returns the original
        // call so it can be restored.
        Backend.Call searchClient = StubServers.backend.replace("SearchClient", answered(Backend.NOT_JSON));
        ((EditText) search.findViewById(R.id.edt_enter_customer_phone)).setText("Hoa");
        search.findViewById(R.id.btn_search).performClick();
        // Waits for the single reply that is not JSON before restoring the original and searching
        // again.
        assertTrue(host.waitFor(() -> answers == 1, 5000));
        host.pump(300);
        StubServers.backend.replace("SearchClient", searchClient);
        search.findViewById(R.id.btn_search).performClick();
        assertTrue(skipUntil(() -> rows(list).contains("0912345678 - Le Thi Hoa"), 5000));

        Backend.Call myClients = StubServers.backend.replace("GetMyClient", answered(Backend.NOT_JSON));
        search.findViewById(R.id.btn_special_customers).performClick();
        // answers keeps counting from the search above, so the loyal list's reply that is not JSON
        // is answer two.
        assertTrue(host.waitFor(() -> answers == 2, 5000));
        host.pump(300);
        StubServers.backend.replace("GetMyClient", myClients);
        search.findViewById(R.id.btn_special_customers).performClick();
        // The wait is longer than for the search, so the loyal list is allowed more time to load
        // again after its failure.
        assertTrue(skipUntil(() -> rows(list).contains("0933111222 - Hoang Anh Dung"), 12000));
    }

    @Test
    public void customerSearchWithAPendingTripRestoresThatTrip() {
        Backend.Request pending = pendingTrip();
        DriverJourneyActivity journey = startJourneyForSearchedCustomer("Hoa");
        assertEquals(journey.getString(R.string.customer_name_header) + " Hoang Anh Dung", text(journey, R.id.tv_customer_name));
        assertEquals(pending.id, AppSetting.getCurrent().RequestId);
        assertEquals(pending, StubServers.backend.openRequest());
    }

    /** A trip the server holds open for the driver (begun with customer 103), which the app does not know of. */
    private static Backend.Request pendingTrip() {
        // Customer 103, at the start position and with no destination given; its status is then
        // set on trip directly.
        Backend.Request pending = StubServers.backend.newRequest(103, START_LAT, START_LNG, null, 0, 0, null, 1);
        pending.status = Backend.ON_TRIP;
        return pending;
    }

    // ---- the driver's hand and the phone ----

    /** Signs in and waits until Home shows the address of the first fix. */
    private HomeActivity homeWithAddress() {
        HomeActivity home = signIn();
        fix(START_LAT, START_LNG);
        // skipUntil moves the clock on until Home shows a non-empty pickup address for the first
        // fix.
        assertTrue(skipUntil(() -> !text(home, R.id.home_pickup_location).isEmpty(), 8000));
        return home;
    }

    private DriverJourneyActivity startJourneyFromHome() {
        return directPickup(homeWithAddress());
    }

    private CustomerSearchActivity openCustomerSearch(HomeActivity home) {
        home.findViewById(R.id.btn_pickup_direct_customer).performClick();
        // The neutral button of Home's pickup dialog leads to the customer search, not to a direct
        // pickup.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        return host.waitForActivity(CustomerSearchActivity.class, 5000);
    }

    private DriverJourneyActivity startJourneyForSearchedCustomer(String nameOrPhone) {
        CustomerSearchActivity search = openCustomerSearch(homeWithAddress());
        ((EditText) search.findViewById(R.id.edt_enter_customer_phone)).setText(nameOrPhone);
        search.findViewById(R.id.btn_search).performClick();
        // Whatever is typed, the same customer row is picked, so each query given must find that
        // row.
        return pickCustomer(search, "0912345678 - Le Thi Hoa");
    }

    /** Taps the row once the list shows it, and confirms the pickup. */
    private DriverJourneyActivity pickCustomer(CustomerSearchActivity search, String row) {
        ListView list = search.findViewById(R.id.lsv_customers);
        // The wait ends only once the list shows the row, and the row's position is then looked up
        // by its text.
        assertTrue(skipUntil(() -> rows(list).contains(row), 12000));
        int position = rows(list).indexOf(row);
        tapRow(list, position);
        // The positive button of the latest alert dialog confirms the pickup of the tapped
        // customer.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.waitForActivity(DriverJourneyActivity.class, 8000);
    }

    private static List<String> rows(ListView list) {
        // A list with no adapter yet gives no rows, which keeps the waits polling instead of
        // failing.
        if (list.getAdapter() == null) {
            return List.of();
        }
        return java.util.stream.IntStream.range(0, list.getAdapter().getCount())
                .mapToObj(i -> String.valueOf(list.getAdapter().getItem(i))).collect(Collectors.toList());
    }

    /** Taps Finish, confirms, and waits out the screen's delay until the payment screen shows. */
    private DriverCollectPaymentActivity finishJourney(DriverJourneyActivity journey) {
        journey.findViewById(R.id.btn_finish_journey).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The payment screen opens only after a delay, which skipUntil moves the clock past.
        assertTrue(skipUntil(() -> host.top() instanceof DriverCollectPaymentActivity, 10000));
        host.pump(300);
        return (DriverCollectPaymentActivity) host.top();
    }

    private DriverJourneyBillActivity payByCash(DriverCollectPaymentActivity payment) {
        payment.findViewById(R.id.btn_cash_payment).performClick();
        return host.waitForActivity(DriverJourneyBillActivity.class, 5000);
    }

    /** Taps Complete once the bill has looked the customer up (it checks every 5 s), and waits until the bill closes. */
    private void completeBill(DriverJourneyBillActivity bill) {
        View complete = bill.findViewById(R.id.btn_complete);
        // Complete only gets a click listener once the bill has found the customer, so the wait
        // polls for that listener.
        assertTrue(skipUntil(complete::hasOnClickListeners, 12000));
        complete.performClick();
        // The bill must finish after the tap, and the pump lets the screen that follows settle.
        assertTrue(host.waitFor(bill::isFinishing, 5000));
        host.pump(100);
    }

    /** The fix at step n of the drive north from the start. */
    private static LatLng position(int n) {
        // Only the latitude changes: step n is n times STEP north of the start, and step 0 is the
        // start itself.
        return new LatLng(START_LAT + n * STEP, START_LNG);
    }

    /** n more fixes along the drive, 6 s apart. */
    private void drive(int n) {
        for (int i = 0; i < n; i++) {
            // fixes is raised before use, so the first fix of a drive is step 1, right after the
            // last fix given.
            LatLng at = position(++fixes);
            fix(at.latitude, at.longitude);
        }
        // The pump after the loop lets the app handle the last fix before the test checks
        // anything.
        host.pump(500);
    }

    /**
     * Moves the app's clock on faster than real time (200 ms a step while none of the app's background tasks runs, so
     * their answers still come before the app's timers check for them) until the condition holds or ms have passed.
     */
    private boolean skipUntil(BooleanSupplier condition, long ms) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Time is read from SystemClock.uptimeMillis, which the moves below advance, so ms is app
        // time rather than wall time.
        for (long start = SystemClock.uptimeMillis(); SystemClock.uptimeMillis() - start < ms; host.pump(1)) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // The clock jumps by 200 ms only while no AsyncTask is running or queued; otherwise
            // the loop waits through host.pump(1) so that answers still in flight are not
            // overtaken.
            if (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()) {
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            }
        }
        // The condition is checked one last time once the time is up.
        return condition.getAsBoolean();
    }

    private static int markersAt(Activity activity, LatLng point) {
        int count = 0;
        for (Marker marker : map(activity).getMarkers()) {
            if (Math.abs(marker.getPosition().latitude - point.latitude) < 1e-6
                    && Math.abs(marker.getPosition().longitude - point.longitude) < 1e-6) {
                count++;
            }
        }
        return count;
    }

    private AlertDialog dialog() {
        // The pump lets a dialog opened by the last tap appear before the latest alert dialog is
        // fetched.
        host.pump(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Searches depth-first and returns the first EditText found, or null when the tree
                // has none.
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject client(int clientId) {
        // get throws if no stored client has that id. The object returned is the backend's own, so
        // changes to it reach the backend's data.
        return StubServers.backend.clients.stream().filter(c -> c.get("ClientId").getAsInt() == clientId).findFirst().get();
    }
}
