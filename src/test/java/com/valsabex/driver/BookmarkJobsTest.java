package com.valsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.valsabex.stubs.StubServers;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** The loyal customers and the place directory, from Home's drawer. */
public class BookmarkJobsTest extends JobTestBase {

    @Test
    public void loyalCustomersDeletesTheSelectedOnes() {
        addLoyalCustomer(50, 102, "Pham Minh Tuan", "0987654321", 2);
        openDrawerEntry(signIn(), R.string.menu_loyal_customers);
        LoyalCustomersActivity loyal = host.waitForActivity(LoyalCustomersActivity.class, 5000);
        ListView list = (ListView) loyal.findViewById(R.id.lsv_customers);
        assertTrue(host.waitFor(() -> loyalListLoaded(3), 10000));
        letPass(5); // the screen shows the loaded list at its next poll
        assertTrue(host.waitFor(() -> list.getChildCount() == 3, 5000));
        assertTrue(rowText(list, 0).startsWith("Le Thi Hoa"));

        tapRow(list, 0);
        tapRow(list, 2);
        loyal.findViewById(R.id.btn_delete_selected_customers).performClick();
        assertTrue(host.waitFor(() -> loyalListLoaded(1), 10000));
        letPass(5);
        assertTrue(host.waitFor(() -> list.getChildCount() == 1, 5000));

        assertTrue(rowText(list, 0).startsWith("Hoang Anh Dung"));
        assertEquals(1, StubServers.backend.myClients.size());
        assertEquals(103, StubServers.backend.myClients.get(0).get("ClientId").getAsInt());
    }

    @Test
    public void loyalCustomersShowTheirChecksAndAreNotAskedForInTheBackground() throws Exception {
        for (int i = 0; i < 12; i++) {
            addLoyalCustomer(60 + i, 200 + i, "Customer " + i, "09090000" + (10 + i), 1);
        }
        openDrawerEntry(signIn(), R.string.menu_loyal_customers);
        LoyalCustomersActivity loyal = host.waitForActivity(LoyalCustomersActivity.class, 5000);
        ListView list = (ListView) loyal.findViewById(R.id.lsv_customers);
        assertTrue(host.waitFor(() -> loyalListLoaded(14), 10000));
        letPass(5);
        assertTrue(host.waitFor(() -> list.getChildCount() > 0, 5000));
        assertTrue(list.getChildCount() < 14); // longer than the screen

        // Rows scrolled into view show a check only for the customers checked.
        tapRow(list, 0);
        scrollTo(list, 13);
        assertEquals(List.of(), checkedRows(list));
        tapRow(list, 13);
        scrollTo(list, 0);
        assertEquals(List.of(0), checkedRows(list));

        // The driver reads a booking's notification and comes back: the checks shown are still those delete takes.
        openBookingNotificationAndGoBack();
        assertTrue(host.waitForActivity(LoyalCustomersActivity.class, 5000) == loyal);
        host.pump(200);
        assertEquals(List.of(0), checkedRows(list));

        // After the delete the server cannot give the list: the screen asks again while it shows, not once it is
        // left for Home.
        AtomicInteger asked = new AtomicInteger();
        StubServers.backend.replace("GetMyClient", (in, out) -> {
            asked.incrementAndGet();
            out.addProperty("IsSuccess", false);
            out.addProperty("ErrorMessage", "SERVER_BUSY");
        });
        loyal.findViewById(R.id.btn_delete_selected_customers).performClick();
        assertTrue(host.waitFor(() -> asked.get() == 1, 5000));
        assertEquals(List.of(2, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70),
                StubServers.backend.myClients.stream().map(c -> c.get("Id").getAsInt()).collect(Collectors.toList()));
        host.home();
        letPass(120);
        host.pump(500);
        assertEquals(1, asked.get());
    }

    @Test
    public void bookmarksSplitIntoPersonalAndCenterTabs() {
        LocationBookmarkActivity places = openPlaceDirectory(signIn());
        assertEquals(List.of("Home", "Pho Hoa Pasteur"), names(list(places, R.id.lsv_personal)));
        assertEquals(List.of("Tan Son Nhat Airport", "Cho Ray Hospital", "Rex Hotel"),
                names(list(places, R.id.lsv_center)));
        assertEquals(View.INVISIBLE, places.findViewById(R.id.tv_center_empty).getVisibility());
    }

    @Test
    public void anEmptyTabShowsItsEmptyText() {
        StubServers.backend.bookmarks.removeIf(b -> b.get("DriverId").getAsInt() == 0);
        LocationBookmarkActivity places = openPlaceDirectory(signIn());
        assertEquals(View.VISIBLE, places.findViewById(R.id.tv_center_empty).getVisibility());
        assertEquals(View.INVISIBLE, list(places, R.id.lsv_center).getVisibility());
        assertEquals(places.getString(R.string.no_record_msg), text(places, R.id.tv_center_empty));
    }

    @Test
    public void bookmarkDetailsShowTheChosenPlace() {
        LocationBookmarkActivity places = openPlaceDirectory(signIn());
        places.getActionBar().setSelectedNavigationItem(1);
        tapRow(list(places, R.id.lsv_center), 2);
        LocationBookmarkDetailActivity detail = host.waitForActivity(LocationBookmarkDetailActivity.class, 5000);
        assertEquals("Rex Hotel", text(detail, R.id.tv_lb_name));
        assertEquals("141 Nguyen Hue, Ben Nghe Ward, District 1", text(detail, R.id.tv_lb_address));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_delete_lb).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_adjust_lb).getVisibility());
        detail.findViewById(R.id.btn_exit).performClick();

        places = host.waitForActivity(LocationBookmarkActivity.class, 5000);
        places.getActionBar().setSelectedNavigationItem(0);
        tapRow(list(places, R.id.lsv_personal), 0);
        detail = host.waitForActivity(LocationBookmarkDetailActivity.class, 5000);
        assertEquals("Home", text(detail, R.id.tv_lb_name));
        assertEquals("57A Thap Muoi, Ward 2, District 6", text(detail, R.id.tv_lb_address));
        assertEquals("Park in the alley", text(detail, R.id.tv_lb_notes));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_delete_lb).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_adjust_lb).getVisibility());
    }

    @Test
    public void deleteOwnBookmark() {
        LocationBookmarkDetailActivity detail = openPersonalPlace(0);
        detail.findViewById(R.id.btn_delete_lb).performClick();
        assertTrue(host.screenText().contains("Home?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LocationBookmarkActivity back = host.waitForActivity(LocationBookmarkActivity.class, 5000);
        assertTrue(host.waitFor(() -> names(list(back, R.id.lsv_personal)).equals(List.of("Pho Hoa Pasteur")), 5000));
        assertTrue(StubServers.backend.bookmarks.stream().noneMatch(b -> b.get("Id").getAsInt() == 5));
    }

    @Test
    public void deleteWithoutNetworkOffersToTryAgain() throws Exception {
        LocationBookmarkDetailActivity detail = openPersonalPlace(0);
        detail.findViewById(R.id.btn_delete_lb).performClick();
        StubServers.backend.stop();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String failed = detail.getString(R.string.failed_msg);
        assertTrue(host.waitFor(() -> host.screenText().contains(failed), 5000));
        StubServers.backend.start(StubServers.BACKEND_PORT, StubServers.SEED.resolveSibling("backend.p12"));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocationBookmarkActivity back = host.waitForActivity(LocationBookmarkActivity.class, 5000);
        assertTrue(host.waitFor(() -> names(list(back, R.id.lsv_personal)).equals(List.of("Pho Hoa Pasteur")), 5000));
        assertTrue(StubServers.backend.bookmarks.stream().noneMatch(b -> b.get("Id").getAsInt() == 5));
    }

    @Test
    public void addBookmarkWithTheAddressOfTheMapTab() {
        HomeActivity home = signIn();
        LocationBookmarkActivity places = openPlaceDirectory(home);
        places.findViewById(R.id.btn_add_location_bookmark).performClick();
        LocationBookmarkEditableActivity editor = openEditor();
        ((EditText) editor.findViewById(R.id.edt_lb_name)).setText("Hai Trieu tower");
        ((EditText) editor.findViewById(R.id.edt_lb_notes)).setText("Drop-off at the lobby");
        ((Spinner) editor.findViewById(R.id.spn_lb_type)).setSelection(4);
        editor.findViewById(R.id.btn_find_location).performClick();
        host.pump(100);
        assertEquals(1, ((ViewPager) editor.findViewById(R.id.pager)).getCurrentItem());

        // The driver drags the map; 2 s after it rests the phone's geocoder is asked, 2 s later Google's web API.
        editorMap(editor).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10.7716, 106.7044), 16));
        letPass(4);
        assertTrue(host.waitFor(() -> text(editor, R.id.tv_address).startsWith("Hai Trieu"), 5000));
        assertEquals("2", text(editor, R.id.edt_street_number));
        editor.findViewById(R.id.btn_set_location).performClick();
        host.pump(100);
        assertEquals(0, ((ViewPager) editor.findViewById(R.id.pager)).getCurrentItem());
        editor.findViewById(R.id.btn_save_lb).performClick();

        LocationBookmarkActivity back = host.waitForActivity(LocationBookmarkActivity.class, 5000);
        assertTrue(host.waitFor(() -> names(list(back, R.id.lsv_personal)).contains("Hai Trieu tower"), 5000));
        JsonObject saved = StubServers.backend.bookmarks.get(StubServers.backend.bookmarks.size() - 1);
        assertEquals("Hai Trieu tower", saved.get("Name").getAsString());
        assertEquals("2 Hai Trieu,  Ben Nghe Ward,  District 1", saved.get("Address").getAsString());
        assertEquals(5, saved.get("TypeId").getAsInt());
        assertEquals(10.7716, saved.get("Lat").getAsDouble(), 1e-9);
        assertEquals(106.7044, saved.get("Lng").getAsDouble(), 1e-9);

        host.back();
        host.waitForActivity(HomeActivity.class, 5000);
        GoogleMap homeMap = map(home);
        assertTrue(host.waitFor(() -> homeMap.getMarkers().stream()
                .anyMatch(m -> m.getTitle().equals(saved.get("Id").getAsString())), 10000));
    }

    @Test
    public void newBookmarkTakesTheAddressOfTheDriversPlace() {
        HomeActivity home = signIn();
        fix(10.7795, 106.6921);
        LocationBookmarkActivity places = openPlaceDirectory(home);
        places.findViewById(R.id.btn_add_location_bookmark).performClick();
        LocationBookmarkEditableActivity editor = openEditor();
        ((EditText) editor.findViewById(R.id.edt_lb_name)).setText("Office");
        // The map tab opens on the driver's place; its first address is copied into the form.
        letPass(4);
        assertTrue(host.waitFor(() -> !text(editor, R.id.tv_lb_address).isEmpty(), 5000));
        editor.findViewById(R.id.btn_save_lb).performClick();

        host.waitForActivity(LocationBookmarkActivity.class, 5000);
        JsonObject saved = StubServers.backend.bookmarks.get(StubServers.backend.bookmarks.size() - 1);
        assertEquals("Office", saved.get("Name").getAsString());
        assertEquals("28 Vo Van Tan,  Ward 6,  District 3", saved.get("Address").getAsString());
        assertEquals(1, saved.get("TypeId").getAsInt());
    }

    @Test
    public void saveWithoutThePlaceTypesSaysSo() {
        StubServers.backend.replace("GetLocationTypes", (in, out) -> {
            out.addProperty("IsSuccess", false);
            out.addProperty("ErrorMessage", "SERVER_BUSY");
        });
        LocationBookmarkActivity places = openPlaceDirectory(signIn());
        places.findViewById(R.id.btn_add_location_bookmark).performClick();
        LocationBookmarkEditableActivity editor = host.waitForActivity(LocationBookmarkEditableActivity.class, 5000);
        host.pump(1000);
        ((EditText) editor.findViewById(R.id.edt_lb_name)).setText("Office");
        editor.findViewById(R.id.btn_save_lb).performClick();
        host.pump(100);
        assertEquals(editor.getString(R.string.load_type_location_bookmark_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == editor);
        assertEquals(6, StubServers.backend.bookmarks.size());
    }

    @Test
    public void editOwnBookmark() {
        LocationBookmarkDetailActivity detail = openPersonalPlace(1);
        detail.findViewById(R.id.btn_adjust_lb).performClick();
        LocationBookmarkEditableActivity editor = openEditor();
        Spinner type = (Spinner) editor.findViewById(R.id.spn_lb_type);
        assertEquals("Restaurant", type.getSelectedItem());
        EditText name = (EditText) editor.findViewById(R.id.edt_lb_name);
        assertEquals("Pho Hoa Pasteur", name.getText().toString());
        name.setText("Pho Hoa");
        ((EditText) editor.findViewById(R.id.edt_lb_notes)).setText("Dinner stop");
        type.setSelection(5);
        host.pump(100);
        editor.findViewById(R.id.btn_save_lb).performClick();

        LocationBookmarkActivity back = host.waitForActivity(LocationBookmarkActivity.class, 5000);
        assertTrue(host.waitFor(() -> names(list(back, R.id.lsv_personal)).equals(List.of("Home", "Pho Hoa")), 5000));
        JsonObject saved = StubServers.backend.bookmarks.stream()
                .filter(b -> b.get("Id").getAsInt() == 6).findFirst().get();
        assertEquals("Pho Hoa", saved.get("Name").getAsString());
        assertEquals("Dinner stop", saved.get("Notes").getAsString());
        assertEquals(6, saved.get("TypeId").getAsInt());
        assertEquals("260C Pasteur, Ward 8, District 3", saved.get("Address").getAsString());
        assertEquals(10.7795, saved.get("Lat").getAsDouble(), 1e-9);
        assertEquals(1, saved.get("CityId").getAsInt());
    }

    @Test
    public void editsStayWhenTheDriverComesBackToTheEditor() throws Exception {
        LocationBookmarkDetailActivity detail = openPersonalPlace(1);
        detail.findViewById(R.id.btn_adjust_lb).performClick();
        LocationBookmarkEditableActivity editor = openEditor();
        EditText name = (EditText) editor.findViewById(R.id.edt_lb_name);
        Spinner type = (Spinner) editor.findViewById(R.id.spn_lb_type);
        name.setText("Pho Hoa");
        type.setSelection(5);
        host.pump(100);

        openBookingNotificationAndGoBack();
        assertTrue(host.waitForActivity(LocationBookmarkEditableActivity.class, 5000) == editor);
        host.pump(1000);
        assertEquals("Pho Hoa", name.getText().toString());
        assertEquals(5, type.getSelectedItemPosition());
        editor.findViewById(R.id.btn_save_lb).performClick();

        host.waitForActivity(LocationBookmarkActivity.class, 5000);
        JsonObject saved = StubServers.backend.bookmarks.stream()
                .filter(b -> b.get("Id").getAsInt() == 6).findFirst().get();
        assertTrue(host.waitFor(() -> saved.get("Name").getAsString().equals("Pho Hoa"), 5000));
        assertEquals(6, saved.get("TypeId").getAsInt());
    }

    /** The backend holds one more loyal customer of the driver (7). */
    private static void addLoyalCustomer(int id, int clientId, String name, String phone, int pickupTimes) {
        JsonObject customer = new JsonObject();
        customer.addProperty("Id", id);
        customer.addProperty("DriverId", 7);
        customer.addProperty("ClientId", clientId);
        customer.addProperty("ClientName", name);
        customer.addProperty("ClientPhone", phone);
        customer.addProperty("PickupTimes", pickupTimes);
        StubServers.backend.myClients.add(customer);
    }

    // ---- the driver's hand ----

    private LocationBookmarkActivity openPlaceDirectory(HomeActivity home) {
        openDrawerEntry(home, R.string.menu_place_directory);
        LocationBookmarkActivity places = host.waitForActivity(LocationBookmarkActivity.class, 5000);
        assertTrue(host.waitFor(() -> list(places, R.id.lsv_personal).getChildCount() > 0, 10000));
        return places;
    }

    /** Signs in and opens the driver's own place at that row of the directory. */
    private LocationBookmarkDetailActivity openPersonalPlace(int row) {
        LocationBookmarkActivity places = openPlaceDirectory(signIn());
        tapRow(list(places, R.id.lsv_personal), row);
        return host.waitForActivity(LocationBookmarkDetailActivity.class, 5000);
    }

    /** The editor is ready when its type spinner holds the location types. */
    private LocationBookmarkEditableActivity openEditor() {
        LocationBookmarkEditableActivity editor = host.waitForActivity(LocationBookmarkEditableActivity.class, 5000);
        Spinner type = (Spinner) editor.findViewById(R.id.spn_lb_type);
        assertTrue(host.waitFor(() -> type.getAdapter() != null && type.getAdapter().getCount() == 6, 10000));
        host.pump(100);
        return editor;
    }

    private static GoogleMap editorMap(LocationBookmarkEditableActivity editor) {
        for (Fragment page : editor.getSupportFragmentManager().getFragments()) {
            if (page instanceof LocationBookmarkEditMapFragment) {
                return ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
            }
        }
        throw new AssertionError("no map tab");
    }

    /** A booking push comes; the driver opens its notification, reads the booking and goes back. */
    private void openBookingNotificationAndGoBack() throws Exception {
        host.push("1003", "ConfirmRentalBooking");
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 5000));
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        BookingGCMNotifyActivity booking = host.waitForActivity(BookingGCMNotifyActivity.class, 5000);
        assertTrue(host.waitFor(() -> text(booking, R.id.tv_booking_header).contains("1003") && host.dialog() == null,
                5000));
        host.back();
    }

    /** The driver's finger scrolls the list half its height at a time until the row shows. */
    private void scrollTo(ListView list, int position) {
        for (int i = 0; i < 20 && position < list.getFirstVisiblePosition(); i++) {
            list.scrollListBy(-list.getHeight() / 2);
            host.pump(50);
        }
        for (int i = 0; i < 20 && position > list.getLastVisiblePosition(); i++) {
            list.scrollListBy(list.getHeight() / 2);
            host.pump(50);
        }
    }

    /** The positions of the rows shown with a check. */
    private static List<Integer> checkedRows(ListView list) {
        List<Integer> checked = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((CheckedTextView) list.getChildAt(i)).isChecked()) {
                checked.add(list.getFirstVisiblePosition() + i);
            }
        }
        return checked;
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private static String rowText(ListView list, int position) {
        return text(list.getChildAt(position), android.R.id.text1);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.text1));
        }
        return names;
    }

    /** The loyal screen shows the loaded list at its next 5 s poll. */
    private static boolean loyalListLoaded(int count) {
        return ValsaBexDriverApp.applicationData.isLoadedSpecialCustomers
                && ValsaBexDriverApp.applicationData.mySpecialCustomersList.size() == count;
    }

    /** The driver waits: the clock moves on at once. */
    private static void letPass(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }
}
