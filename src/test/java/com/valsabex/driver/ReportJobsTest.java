package com.valsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.valsabex.driver.util.ConstantVariable;
import com.valsabex.driver.util.utils;
import com.valsabex.stubs.Backend;
import com.valsabex.stubs.StubServers;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The reports reached from Home's drawer, their trip lists and a trip's route. */
public class ReportJobsTest extends JobTestBase {
    /**
     * The same pattern builds the expected day titles and parses the titles and week ranges shown
     * back into dates, so both sides must agree on it.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @Test
    public void reportByDayShowsEachDaysTotalsIncludingTodaysRide() {
        // The backend records this ride before the app opens, so the newest day in the report is
        // today and must include this ride.
        Backend.Request ride = endRideToday();
        ReportActivity reports = openReports();
        ListView list = reportList(reports, 0);
        LocalDate today = LocalDate.now();
        // Row 0 must be today, and its totals must equal those of every stored trip whose local
        // day is today.
        assertRow(list, 0, DMY.format(today), t -> day(t).equals(today));
        assertTrue(tripsOn(t -> day(t).equals(today)).contains(ride));

        // Scrolling to the end loads the older days, one row a day.
        long days = StubServers.backend.trips().stream().map(this::day).distinct().count();
        // Selecting the last row makes the list fetch its older days. The wait expects exactly one
        // row per distinct trip day, so a page loaded twice or a day split over two rows would
        // fail.
        list.setSelection(list.getCount() - 1);
        assertTrue(host.waitFor(() -> list.getCount() == days, 5000));
        // Rows run from newest to oldest, so the oldest stored day must be the final row once
        // every page has loaded.
        LocalDate oldest = StubServers.backend.trips().stream().map(this::day).min(LocalDate::compareTo).get();
        assertRow(list, list.getCount() - 1, DMY.format(oldest), t -> day(t).equals(oldest));
    }

    @Test
    public void reportByWeekShowsTheTripsOfTheDatesItNames() {
        ListView list = reportList(openReports(), 1);
        for (int position = 0; position < list.getCount(); position++) {
            // The range text is the two localized from and to labels around two dates. Stripping
            // the labels and splitting on " - " leaves the from date in dates[0] and the to date
            // in dates[1].
            String range = text(list, position, R.id.text6);
            String[] dates = range.replace(reports().getString(R.string.tv_from_date), "")
                    .replace(reports().getString(R.string.tv_to_date), "").split(" - ");
            LocalDate from = LocalDate.parse(dates[0].trim(), DMY), to = LocalDate.parse(dates[1].trim(), DMY);
            // A week row must cover seven days with both ends included, so the two dates differ by
            // exactly 6 epoch days.
            assertEquals(6, to.toEpochDay() - from.toEpochDay());
            // The title is passed as null because the range was already checked above. The totals
            // must match the trips whose day lies from `from` to `to`, both included.
            assertRow(list, position, null, t -> !day(t).isBefore(from) && !day(t).isAfter(to));
        }
        // The trip counts of all week rows must add up to every stored trip, so weeks may neither
        // overlap nor leave trips out.
        assertEquals(StubServers.backend.trips().size(), tripCountShown(list));
    }

    @Test
    public void refusedWeekAndMonthReportsOfferToTryAgainThenTheDaysShowAgain() {
        // Both paths refuse before Reports opens, so the week and month pages fail on their first
        // load. refuse returns the original calls so tryAgain can restore them.
        Backend.Call weeks = refuse("GetDriverReportByWeek"), months = refuse("GetDriverReportByMonth");
        ReportActivity reports = openReports();
        // The week page's retry dialog must show. Once the original call is back, its rows must
        // again account for every stored trip.
        tryAgain(R.string.load_report_error, "GetDriverReportByWeek", weeks);
        assertEquals(StubServers.backend.trips().size(), tripCountShown(reportList(reports, 1)));
        tryAgain(R.string.load_report_error, "GetDriverReportByMonth", months);
        assertEquals(StubServers.backend.trips().size(), tripCountShown(reportList(reports, 2)));

        // Back on the Date tab, whose page was let go meanwhile, the days show again from the newest.
        ListView days = reportList(reports, 0);
        // The newest day is computed from the stored trips and must be the title of the first row
        // on the day page, which was rebuilt from scratch.
        LocalDate newest = StubServers.backend.trips().stream().map(this::day).max(LocalDate::compareTo).get();
        assertEquals(DMY.format(newest), text(days, 0, R.id.text1));
        assertTrue(host.waitFor(() -> days.getCount() == 10, 5000));
    }

    @Test
    public void reportByMonthShowsEachMonthsTotals() {
        ListView list = reportList(openReports(), 2);
        // distinct keeps the months in the order the backend returns its trips, and the rows are
        // expected in that same order. A different order in either would fail the loop below.
        List<YearMonth> months = StubServers.backend.trips().stream().map(t -> YearMonth.from(day(t))).distinct()
                .collect(Collectors.toList());
        assertEquals(months.size(), list.getCount());
        for (int position = 0; position < months.size(); position++) {
            YearMonth month = months.get(position);
            // Month titles use the month/year pattern, and each row's totals must equal those of
            // the trips created in that month.
            assertRow(list, position, DateTimeFormatter.ofPattern("MM/yyyy").format(month), t -> YearMonth.from(day(t)).equals(month));
        }
    }

    @Test
    public void reportByDateRangeRefusesFromAfterToThenShowsTheRangesTotals() {
        ReportActivity reports = openReports();
        reports.getActionBar().setSelectedNavigationItem(3);
        // This page is not a ReportListFragment, so it is awaited through waitForPage directly
        // instead of reportList.
        ReportByOtherFragment other = (ReportByOtherFragment) waitForPage(reports, 3);
        View root = other.getView();
        YearMonth lastMonth = YearMonth.now().minusMonths(1);

        // A picker closed without a date leaves its field as it was.
        String today = text(root, R.id.edt_fromDate);
        // Opening the from-date picker and leaving it with Back closes it without a date, which
        // the check below relies on.
        root.findViewById(R.id.edt_fromDate).performClick();
        host.back();
        // The to date is the last day of the previous month while the from field still shows
        // today, so from comes after to.
        pickDate(root.findViewById(R.id.edt_toDate), lastMonth.atEndOfMonth());
        assertEquals(today, text(root, R.id.edt_fromDate));
        root.findViewById(R.id.btn_calculate_report).performClick();
        // The calculation runs on the click, and the pump lets its result reach the views.
        host.pump(300);
        // The header must show the from-after-to message, and the result frame fl1 must not become
        // visible.
        assertEquals(reports.getString(R.string.from_date_after_to_date), text(root, R.id.tv_header));
        assertNotEquals(View.VISIBLE, root.findViewById(R.id.fl1).getVisibility());

        // From the first to the last day of the previous month is a valid range, so its totals
        // must equal those of every trip created in that month.
        pickDate(root.findViewById(R.id.edt_fromDate), lastMonth.atDay(1));
        root.findViewById(R.id.btn_calculate_report).performClick();
        assertTrue(host.waitFor(() -> root.findViewById(R.id.fl1).getVisibility() == View.VISIBLE, 5000));
        // The range result formats distance with "#,###.#", while the list rows use "#,##0.0", so
        // the expected strings are built with the matching pattern.
        String[] expected = totals(tripsOn(t -> YearMonth.from(day(t)).equals(lastMonth)), "#,###.#");
        // Text1 to Text4 must match totals in its order: trip count, km, fare, driver's share.
        assertEquals(Arrays.asList(expected), Arrays.asList(text(root, R.id.Text1), text(root, R.id.Text2),
                text(root, R.id.Text3), text(root, R.id.Text4)));

        // A refused report offers to try again.
        Backend.Call byRange = refuse("GetDriverReportByOther");
        // The call is refused only after a first good result, so this second calculation fails and
        // the retry dialog appears.
        root.findViewById(R.id.btn_calculate_report).performClick();
        tryAgain(R.string.load_report_error, "GetDriverReportByOther", byRange);
        assertTrue(host.waitFor(() -> root.findViewById(R.id.fl1).getVisibility() == View.VISIBLE, 5000));
        // Only the trip count is checked after the retry; the full totals were compared above.
        assertEquals(expected[0], text(root, R.id.Text1));

        // The result opens the range's trip list.
        root.findViewById(R.id.fl1).performClick();
        // tripList waits for the details screen and for its list to hold at least one row.
        ListView trips = tripList();
        // The first trip's text must name the previous month in month/year form, so the list
        // really covers the range.
        assertTrue(text(trips, 0, R.id.text1).contains(DateTimeFormatter.ofPattern("MM/yyyy").format(lastMonth)));
    }

    @Test
    public void aDayRowOpensItsTrips() {
        ListView days = reportList(openReports(), 0);
        // The day is read from the row title rather than assumed, so the test holds whichever day
        // is newest in the stored trips.
        LocalDate day = LocalDate.parse(text(days, 0, R.id.text1), DMY);
        List<Backend.Request> expected = tripsOn(t -> day(t).equals(day));
        // The expected trips keep the backend's order, and the rows of the trip list are compared
        // position by position in that order.
        tapRow(days, 0);

        ListView trips = tripList();
        assertEquals(expected.size(), trips.getCount());
        for (int position = 0; position < expected.size(); position++) {
            Backend.Request trip = expected.get(position);
            // Each row must begin with the day's date, show the km with one decimal, the fare
            // grouped in thousands, and both of the trip's addresses.
            assertTrue(text(trips, position, R.id.text1).startsWith(DMY.format(day)));
            assertEquals(utils.decimalFormat(trip.distanceKm, "#,##0.0"), text(trips, position, R.id.text2));
            assertEquals(utils.decimalFormat(trip.fare, "#,###"), text(trips, position, R.id.text3));
            String addresses = text(trips, position, R.id.text5);
            // The shown addresses are passed as the failure message, so a failing row reports what
            // it actually displayed.
            assertTrue(addresses, addresses.contains(trip.pickupAddress) && addresses.contains(trip.destinationAddress));
        }

        // Back on the days, a refused trip list offers to try again.
        host.back();
        // The trip list is refused only after it loaded once, so the second tap on the same day
        // row goes through the retry path.
        Backend.Call tripsOfDay = refuse("GetDriverReportByDate_TripDetails");
        tapRow(days, 0);
        tryAgain(R.string.load_history_journey_error, "GetDriverReportByDate_TripDetails", tripsOfDay);
        // After the retry the list must again hold as many rows as the day has stored trips.
        assertEquals(expected.size(), tripList().getCount());
    }

    @Test
    public void aTripOpensItsRouteOnTheMap() {
        // openNewestDay returns the day's trips in backend order, so element 0 is taken to be the
        // trip in row 0.
        Backend.Request trip = openNewestDay().get(0);
        tapRow(tripList(), 0);

        DriverJourneyHistoryActivity history = host.waitForActivity(DriverJourneyHistoryActivity.class, 5000);
        GoogleMap map = map(history);
        // The route loads in the background, so the test waits until exactly one polyline is
        // drawn.
        assertTrue(host.waitFor(() -> map.getPolylines().size() == 1, 5000));
        // Each stored location is a pair of latitude and longitude; the polyline must contain
        // exactly those points in the same order.
        List<LatLng> route = trip.locations.stream().map(p -> new LatLng(p[0], p[1])).collect(Collectors.toList());
        assertEquals(route, map.getPolylines().get(0).getPoints());
        // There must be just two markers, on the first and the last point of the route, in that
        // order.
        assertEquals(Arrays.asList(route.get(0), route.get(route.size() - 1)),
                map.getMarkers().stream().map(m -> m.getPosition()).collect(Collectors.toList()));
        // The trip info text is looked up in the window's decor view and must contain the trip's
        // fare formatted in thousands.
        assertTrue(text(history.getWindow().getDecorView(), R.id.tv_trip_info).contains(utils.decimalFormat(trip.fare, "#,###")));
    }

    /** The route's first reply is no JSON; then the phone is turned twice, the second time while the route loads. */
    @Test
    public void aTripsRouteOutlastsAReplyThatIsNoJsonAndTurnsOfThePhone() {
        Backend.Request trip = openNewestDay().get(0);
        AtomicInteger answers = new AtomicInteger();
        Backend.Call[] tripMap = new Backend.Call[1];
        // tripMap[0] holds the original call returned by replace; the lambda reads it when it
        // runs, after the assignment, so answers from the second onward still come from the
        // original.
        tripMap[0] = StubServers.backend.replace("GetDriverReport_TripMap", (in, out) -> {
            int n = answers.incrementAndGet();
            if (n == 1) {
                Backend.NOT_JSON.run(in, out);
                return;
            }
            // Only the second answer is delayed by 2000 ms; answers from the third onward come
            // back at once.
            if (n == 2) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            tripMap[0].run(in, out);
        });
        tapRow(tripList(), 0);
        DriverJourneyHistoryActivity history = host.waitForActivity(DriverJourneyHistoryActivity.class, 5000);
        // Waiting for the first answer before pumping makes sure the reply that is not JSON was
        // actually given.
        assertTrue(host.waitFor(() -> answers.get() == 1, 5000));
        host.pump(300);
        // The reply that is not JSON must leave the map with no route.
        assertEquals(0, map(history).getPolylines().size());

        int timeout = ConstantVariable.TIME_OUT_SOCKET;
        // The socket timeout is set to 1000 ms while the second answer sleeps 2000 ms. It is put
        // back before the second turn, and again in finally, so a failed wait cannot leave the
        // short value in the static field for later tests.
        ConstantVariable.TIME_OUT_SOCKET = 1000;
        DriverJourneyHistoryActivity shown;
        try {
            // The first turn re-creates the screen, which must ask for the route again; that
            // second request is the delayed one.
            DriverJourneyHistoryActivity turned = turn(history);
            assertTrue(host.waitFor(() -> answers.get() == 2, 5000));
            ConstantVariable.TIME_OUT_SOCKET = timeout;
            // The second turn comes while the delayed answer is still sleeping, so the route has
            // to reach the newest screen.
            shown = turn(turned);
        } finally {
            ConstantVariable.TIME_OUT_SOCKET = timeout;
        }
        GoogleMap map = map(shown);
        // The longer wait covers the 2000 ms sleep plus a further request.
        assertTrue(host.waitFor(() -> map.getPolylines().size() == 1, 8000));
        List<LatLng> route = trip.locations.stream().map(p -> new LatLng(p[0], p[1])).collect(Collectors.toList());
        assertEquals(route, map.getPolylines().get(0).getPoints());
        host.pump(300);
        // No load-error text may remain on screen. The screen text is the failure message, so a
        // failure shows what was displayed.
        assertFalse(host.screenText(), host.screenText().contains(shown.getString(R.string.load_history_journey_error)));
    }

    // ---- the driver's hand ----

    /** Home's drawer entry Reports. */
    private ReportActivity openReports() {
        // The sign-in waits for Home, and the drawer tap waits until no dialog covers Home.
        openDrawerEntry(signIn(), R.string.menu_report);
        return host.waitForActivity(ReportActivity.class, 5000);
    }

    private ReportActivity reports() {
        // Returns whichever activity is on top, which the week test expects to be Reports when it
        // reads its label strings.
        return (ReportActivity) host.top();
    }

    /** Selects the tab and waits for its report rows. */
    private ListView reportList(ReportActivity reports, int tab) {
        reports.getActionBar().setSelectedNavigationItem(tab);
        ReportListFragment page = (ReportListFragment) waitForPage(reports, tab);
        // The wait needs at least one row, so a report with no rows fails here instead of later.
        assertTrue(host.waitFor(() -> page.getListAdapter() != null && page.getListAdapter().getCount() > 0, 5000));
        return page.getListView();
    }

    private Fragment waitForPage(ReportActivity reports, int tab) {
        Fragment[] page = new Fragment[1];
        assertTrue(host.waitFor(() -> {
            for (Fragment f : reports.getSupportFragmentManager().getFragments()) {
                // Pages carry their tab index under "num". Only a resumed page counts, and if
                // several match, the last one in the manager's list wins.
                int num = f.getArguments().getInt("num");
                if (num == tab && f.isResumed()) page[0] = f;
            }
            return page[0] != null;
        }, 5000));
        return page[0];
    }

    /** Opens the newest day of the Date report; gives that day's trips. */
    private List<Backend.Request> openNewestDay() {
        ListView days = reportList(openReports(), 0);
        // The day comes from the first row's title, so the returned trips are those of the newest
        // day shown.
        LocalDate day = LocalDate.parse(text(days, 0, R.id.text1), DMY);
        List<Backend.Request> trips = tripsOn(t -> day(t).equals(day));
        tapRow(days, 0);
        return trips;
    }

    private ListView tripList() {
        ReportDetailsActivity details = host.waitForActivity(ReportDetailsActivity.class, 5000);
        // The wait requires an adapter with at least one row, so an empty trip list fails here.
        ListView trips = (ListView) details.findViewById(R.id.lsv_tripDetails);
        assertTrue(host.waitFor(() -> trips.getAdapter() != null && trips.getCount() > 0, 5000));
        return trips;
    }

    /** A row's text as the driver sees it when the row is on screen. */
    private static String text(ListView list, int position, int id) {
        // A fresh row view is built from the adapter rather than read from the screen, so rows not
        // currently laid out can be read too.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    // ---- what the rows must show, from the trips the backend replacement stores ----

    private void assertRow(ListView list, int position, String title, Predicate<Backend.Request> inGroup) {
        // With a null title only the totals are compared.
        if (title != null) assertEquals(title, text(list, position, R.id.text1));
        // text2 to text5 must hold the count, km (one decimal), fare and driver's share of the
        // trips in the group.
        assertEquals(Arrays.asList(totals(tripsOn(inGroup), "#,##0.0")), Arrays.asList(text(list, position, R.id.text2),
                text(list, position, R.id.text3), text(list, position, R.id.text4), text(list, position, R.id.text5)));
    }

    /** Trips, km, fare and the driver's revenue share. */
    private static String[] totals(List<Backend.Request> trips, String kmPattern) {
        // Each trip's share is rounded to a whole amount before summing. For example, a fare of
        // 75400 at 70 percent gives 52780.
        double percent = StubServers.backend.seed.get("DriverRevenuePercent").getAsDouble();
        return new String[] {String.valueOf(trips.size()),
                utils.decimalFormat(trips.stream().mapToDouble(t -> t.distanceKm).sum(), kmPattern),
                utils.decimalFormat(trips.stream().mapToDouble(t -> t.fare).sum(), "#,###"),
                utils.decimalFormat(trips.stream().mapToDouble(t -> Math.round(t.fare * percent / 100)).sum(), "#,###")};
    }

    private static List<Backend.Request> tripsOn(Predicate<Backend.Request> inGroup) {
        // The filter keeps the backend's own order, which several tests use as the order of the
        // rows.
        return StubServers.backend.trips().stream().filter(inGroup).collect(Collectors.toList());
    }

    private LocalDate day(Backend.Request trip) {
        // Trips are grouped by their day in the system default time zone, so a trip near midnight
        // falls on the local day the phone sees.
        return Instant.ofEpochMilli(trip.created).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static int tripCountShown(ListView list) {
        int count = 0;
        // text2 of each row is read as that row's trip count.
        for (int position = 0; position < list.getCount(); position++) count += Integer.parseInt(text(list, position, R.id.text2));
        return count;
    }

    /** A ride confirmed, driven and paid today, as the app reports it to the backend. */
    private static Backend.Request endRideToday() {
        Backend backend = StubServers.backend;
        // The backend token and the request's LoginToken are both set to "ride", so these direct
        // calls pass the backend's token check.
        backend.token = "ride";
        Backend.Request ride = backend.newRequest(0, 10.7769, 106.7009, null, 10.7626, 106.6602, null, 1);
        // The same fields go to confirm, begin and end, in that order, and each step must report
        // success, leaving a finished trip created now.
        for (String call : new String[] {"DriverConfirm", "DriverBeginTrip", "DriverEndTrip"}) {
            com.google.gson.JsonObject in = new com.google.gson.JsonObject();
            in.addProperty("LoginToken", "ride");
            in.addProperty("RequestId", ride.id);
            in.addProperty("MeterDistance", 4.72);
            in.addProperty("MeterFare", 75400);
            in.addProperty("PaymentMethodId", 1);
            in.addProperty("DestinationAddress", "District 5");
            assertTrue(backend.call(call, in).get("IsSuccess").getAsBoolean());
        }
        return ride;
    }
}
