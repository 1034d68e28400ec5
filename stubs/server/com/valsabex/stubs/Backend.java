/*
 * Backend replacement: a small working replacement of the app's backend
 * (https://backend.example:3080/Services/DriverService.svc/<Path>, see WebService/WebService.java).
 * It is served over HTTPS with the test key stubs/backend.p12 (a self-signed certificate for
 * backend.example, password "backend"); the JVM that runs the app trusts it through
 * stubs/truststore.p12 (-Djavax.net.ssl.trustStore).
 * It answers every path the app posts to, reads the JSON bodies as WebService builds them and
 * answers with the keys the result classes in com.valsabex.driver.WebService parse, always with
 * IsSuccess and ErrorMessage. State is kept in memory, loaded at start from a seed file
 * (stubs/seed.json); login issues a token that every other call must carry; adds, updates and
 * deletes show in later reads; a vehicle request that is confirmed, started and ended becomes a
 * trip; the reports are computed from the stored trips. Lists page by row offset (the FromIndex or
 * PageIndex the app sends is the number of rows it already holds), 10 rows a page.
 * Dates in JSON use the form of util.utils.convertDateToJSONString: "/Date(milliseconds+zone)/".
 * Seed dates are read as wall-clock times and moved by whole months so that the seed's SeedMonth
 * becomes the current month.
 */
package com.valsabex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public static final String PREFIX = "/Services/DriverService.svc/";
    static final int PAGE = 10;

    // Request statuses as GetVehicleRequestDetail reports them; the app acts on 1, 6 and 2.
    public static final int OFFERED = 0, CONFIRMED = 1, ON_TRIP = 2, ENDED = 3, CANCELED_BY_DRIVER = 4,
            CANCELED_BY_CLIENT = 5, ARRIVED = 6, TAKEN_BY_OTHER_DRIVER = 7;
    // Rental booking statuses: 4 waits for the driver's confirmation, which makes it 1; a rejection
    // makes it 10. 9 (canceled) and 10 are left off the calendar.
    public static final int BOOKING_CONFIRMED = 1, BOOKING_WAITING = 4, BOOKING_CANCELED = 9, BOOKING_REJECTED = 10;
    // Payment method paid through the client's company account.
    static final int COMPANY_PAYMENT = 3;

    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    // Report weeks as the app's week rows turn ReportYear and ReportWeek back into dates (a GregorianCalendar of the
    // en-US locale): Sunday first, week 1 holds 1 January.
    static final WeekFields WEEKS = WeekFields.SUNDAY_START;
    static final DateTimeFormatter DMY_HM = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    static final DateTimeFormatter ZONE = DateTimeFormatter.ofPattern("xx");
    static final Pattern JSON_DATE = Pattern.compile("^/Date\\((-?\\d+)([+-]\\d{4})?\\)/$");

    public interface Call {
        void run(JsonObject in, JsonObject out);
    }

    /** A reply that is no JSON at all, as a failing server's error page: the app reads no ErrorMessage. */
    public static final Call NOT_JSON = (in, out) -> out.entrySet().clear();

    /** A refused call: the message is the ErrorMessage the app gets. */
    public static class Fail extends RuntimeException {
        Fail(String errorName) {
            super(errorName, null, false, false);
        }
    }

    /** A vehicle request; once ended it is also a trip (tripId > 0). */
    public static class Request {
        public long id, tripId;
        public int clientId, status, paymentMethodId, maxSecondsToConfirm;
        public String pickupAddress = "", destinationAddress = "", cancelReason = "";
        public double lat, lng, destLat, destLng;
        public long created, ended;
        public double distanceKm, fare, meterWaitingMinutes;
        public boolean paid;
        public final List<double[]> locations = new ArrayList<>();
        public final List<JsonObject> gpsLocations = new ArrayList<>();
    }

    // The calls made before signing in; every other call must carry the current LoginToken.
    private static final Set<String> OPEN = Set.of("Login", "GetCurrentAppVersion");
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private HttpServer http;
    /** The TLS context of the test key, which the coordinator stand-in serves its links with too. */
    public SSLContext tls;
    private final GoogleWebApis places;

    public final JsonObject seed, driver, vehicle, fare, settings, cancelReasons;
    public final List<JsonObject> clients, locationTypes, bookmarks, myClients, paymentMethods, routePoints, routes,
            offers, bookings, daysOff, specialDeals;
    public final Map<Long, Request> requests = new LinkedHashMap<>();
    /** Every /DriverReceivedMessage report: MessageType and MessageContent. */
    public final List<JsonObject> receivedMessages = new ArrayList<>();
    /** The token of the driver's current session; a new login replaces it. */
    public volatile String token;
    public String deviceId, devicePlatform;
    public double lastLat, lastLng;
    public boolean available;
    private int nextId;
    private long nextRequestId, nextTripId;
    private final long monthShift;

    public Backend(JsonObject seed, GoogleWebApis places) {
        this.seed = seed;
        this.places = places;
        monthShift = ChronoUnit.MONTHS.between(YearMonth.from(seedDate(s(seed, "SeedMonth"), 0)), YearMonth.now());
        driver = seed.getAsJsonObject("Driver");
        vehicle = seed.getAsJsonObject("Vehicle");
        fare = seed.getAsJsonObject("Fare");
        settings = seed.getAsJsonObject("Settings");
        cancelReasons = seed.getAsJsonObject("CancelReasons");
        clients = list("Clients");
        locationTypes = list("LocationTypes");
        bookmarks = list("Bookmarks");
        myClients = list("MyClients");
        paymentMethods = list("PaymentMethods");
        routePoints = list("RoutePoints");
        routes = list("Routes");
        offers = list("RentalOffers", "OfferFrom", "OfferTo");
        bookings = list("RentalBookings", "DepartDateTime", "ReturnDateTime");
        daysOff = list("DaysOff", "OffFromDate", "OffToDate");
        specialDeals = list("SpecialDeals", "OfferFrom", "OfferTo");
        for (List<JsonObject> l : List.of(bookmarks, myClients, daysOff, specialDeals))
            for (JsonObject o : l) nextId = Math.max(nextId, i(o, "Id"));
        for (JsonElement e : seed.getAsJsonArray("Trips")) {
            JsonObject t = e.getAsJsonObject();
            Request r = new Request();
            r.id = l(t, "RequestId");
            r.tripId = l(t, "Id");
            r.clientId = i(t, "ClientId");
            r.paymentMethodId = i(t, "PaymentMethodId");
            r.status = ENDED;
            r.paid = true;
            r.created = ms(seedDate(s(t, "Created"), monthShift));
            for (JsonElement p : t.getAsJsonArray("Locations"))
                r.locations.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
            double[] first = r.locations.get(0), last = r.locations.get(r.locations.size() - 1);
            r.lat = first[0];
            r.lng = first[1];
            r.destLat = last[0];
            r.destLng = last[1];
            r.pickupAddress = placeAddress(first[0], first[1]);
            r.destinationAddress = placeAddress(last[0], last[1]);
            r.distanceKm = round(pathMetres(r.locations) / 1000, 2);
            r.fare = taxiFare(r.distanceKm);
            requests.put(r.id, r);
            nextRequestId = Math.max(nextRequestId, r.id);
            nextTripId = Math.max(nextTripId, r.tripId);
        }
        registerCalls();
    }

    /** Serves HTTPS with the key and certificate of keyFile (PKCS12, password "backend"). */
    public void start(int port, Path keyFile) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try (InputStream in = Files.newInputStream(keyFile)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "backend".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "backend".toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        http = https;
        http.createContext(PREFIX, this::exchange);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        JsonObject in;
        try {
            in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            in = new JsonObject();
        }
        JsonObject out = call(path, in);
        if (out.size() == 0) {
            // NOT_JSON: the server's error page
            byte[] page = "Server Error".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, page.length);
            ex.getResponseBody().write(page);
            ex.close();
            return;
        }
        GoogleWebApis.answer(ex, out);
    }

    /** Runs one call as the HTTP front does: path without the prefix, e.g. "Login". */
    public synchronized JsonObject call(String path, JsonObject in) {
        JsonObject out = new JsonObject();
        out.addProperty("IsSuccess", true);
        out.addProperty("ErrorMessage", "");
        try {
            Call c = calls.get(path);
            if (c == null) throw new Fail("UNKNOWN_METHOD");
            if (!OPEN.contains(path) && !isValidToken(s(in, "LoginToken"))) throw new Fail("INVALID_LOGIN_TOKEN");
            c.run(in, out);
        } catch (Fail f) {
            out.addProperty("IsSuccess", false);
            out.addProperty("ErrorMessage", f.getMessage());
        } catch (RuntimeException e) {
            out.addProperty("IsSuccess", false);
            out.addProperty("ErrorMessage", "INVALID_INPUT: " + e);
        }
        return out;
    }

    public boolean isValidToken(String t) {
        return t != null && t.equals(token);
    }

    /** Puts another answer in place of a call's, as a test makes the server fail; returns the call it replaced. */
    public synchronized Call replace(String path, Call c) {
        return calls.put(path, c);
    }

    private void on(String path, Call c) {
        calls.put(path, c);
    }

    private void registerCalls() {
        // Session
        on("Login", (in, out) -> {
            if (!s(in, "Email").equalsIgnoreCase(s(driver, "Email")) || !s(in, "Password").equals(s(driver, "Password")))
                throw new Fail("INVALID_EMAIL_OR_PASSWORD");
            token = UUID.randomUUID().toString();
            out.addProperty("LoginToken", token);
            for (String k : List.of("ManagedDeviceId", "DriverId", "CityId", "City", "Country", "DriverName", "DriverPhone", "OwnerName"))
                out.add(k, driver.get(k));
            for (String k : List.of("VehicleTypeId", "VehicleType", "PlateNumber", "VehicleBrand", "VehicleModel"))
                out.add(k, vehicle.get(k));
            out.add("CoordinatorServerAddress", seed.get("CoordinatorServerAddress"));
            out.add("CoordinatorServerPort", seed.get("CoordinatorServerPort"));
        });
        on("GetCurrentAppVersion", (in, out) -> out.add("CurrentAppVersion", seed.get("CurrentAppVersion")));
        on("Logout", (in, out) -> {
            token = null;
            available = false;
        });
        on("GetDriverSettings", (in, out) -> out.add("Settings", settings.deepCopy()));
        on("RegisterDevice", (in, out) -> {
            deviceId = s(in, "DeviceId");
            devicePlatform = s(in, "DevicePlatform");
        });
        on("DriverReceivedMessage", (in, out) -> {
            JsonObject m = new JsonObject();
            m.addProperty("MessageType", s(in, "MessageType"));
            m.addProperty("MessageContent", s(in, "MessageContent"));
            receivedMessages.add(m);
        });
        on("SetAvailable", (in, out) -> available = true);
        on("DriverLocationUpdate", (in, out) -> {
            lastLat = d(in, "Latitude");
            lastLng = d(in, "Longitude");
        });
        on("GetCancelReasons", (in, out) -> {
            String lang = s(in, "LanguageLocale");
            out.add("Reasons", cancelReasons.has(lang) ? cancelReasons.get(lang).deepCopy() : cancelReasons.get("en").deepCopy());
        });
        on("GetValidPaymentMethods", (in, out) -> {
            boolean company = companyLimit(i(in, "ClientId")) > 0;
            out.add("PaymentMethods", array(paymentMethods.stream().filter(m -> company || i(m, "Id") != COMPANY_PAYMENT)));
        });

        // Vehicle requests and trips
        on("DriverConfirm", (in, out) -> {
            Request r = request(in);
            if (r.status == TAKEN_BY_OTHER_DRIVER) throw new Fail("OTHER_DRIVER_CONFIRMED");
            if (r.status == OFFERED && System.currentTimeMillis() > r.created + r.maxSecondsToConfirm * 1000L) throw new Fail("CONFIRM_LATE");
            if (r.status != OFFERED && r.status != CONFIRMED) throw new Fail("INVALID_REQUEST_ID");
            r.status = CONFIRMED;
            available = false;
            JsonObject c = client(r.clientId);
            out.addProperty("ClientId", r.clientId);
            out.addProperty("CustomerName", c == null ? "" : s(c, "Name"));
            out.addProperty("CustomerPhone", c == null ? "" : s(c, "Phone"));
        });
        on("DriverCancelPickup", (in, out) -> {
            Request r = request(in, OFFERED, CONFIRMED, ARRIVED);
            r.status = CANCELED_BY_DRIVER;
            r.cancelReason = s(in, "CancelReason");
            available = true;
        });
        on("DriverPickupNotice", (in, out) -> request(in, CONFIRMED, ARRIVED).status = ARRIVED);
        on("DriverBeginTrip", (in, out) -> {
            Request r = request(in, CONFIRMED, ARRIVED, ON_TRIP);
            r.status = ON_TRIP;
            out.add("Fare", fare.deepCopy());
        });
        on("DriverDirectPickup", (in, out) -> {
            Request pending = openRequest();
            if (pending != null) {
                out.addProperty("PendingRequestId", pending.id);
                throw new Fail("DRIVER_HAS_PENDING_TRIP");
            }
            int clientId = i(in, "ClientId");
            if (clientId != 0 && client(clientId) == null) throw new Fail("INVALID_CLIENT_ID");
            Request r = newRequest(clientId, d(in, "Latitude"), d(in, "Longitude"), s(in, "PickupAddress"), 0, 0, "", 1);
            r.status = ON_TRIP;
            available = false;
            out.addProperty("RequestId", r.id);
            out.addProperty("PendingRequestId", 0);
            out.add("Fare", fare.deepCopy());
        });
        on("DriverChangeCustomer", (in, out) -> {
            Request r = request(in, ON_TRIP);
            int clientId = i(in, "ClientId");
            if (clientId != 0 && client(clientId) == null) throw new Fail("INVALID_CLIENT_ID");
            r.clientId = clientId;
        });
        on("DriverUploadTripLocation", (in, out) -> {
            Request r = request(in, ON_TRIP);
            int from = Math.min(Math.max(i(in, "FromIndex"), 0), r.locations.size());
            r.locations.subList(from, r.locations.size()).clear();
            for (JsonElement e : in.getAsJsonArray("Locations"))
                r.locations.add(new double[]{d(e.getAsJsonObject(), "Lat"), d(e.getAsJsonObject(), "Lng")});
            r.distanceKm = d(in, "DistanceKm");
            r.fare = d(in, "Fare");
        });
        on("DriverUploadTripGpsLocation", (in, out) -> {
            Request r = request(in, ON_TRIP);
            for (JsonElement e : in.getAsJsonArray("GpsLocations")) r.gpsLocations.add(e.getAsJsonObject());
        });
        on("DriverEndTrip", (in, out) -> {
            Request r = request(in, ON_TRIP);
            double km = d(in, "MeterDistance") > 0 ? d(in, "MeterDistance") : d(in, "Distance");
            double amount = Math.round(d(in, "MeterFare") > 0 ? d(in, "MeterFare") : d(in, "Fare"));
            int method = i(in, "PaymentMethodId");
            if (paymentMethods.stream().noneMatch(m -> i(m, "Id") == method)) throw new Fail("INVALID_PAYMENT_METHOD");
            if (method == COMPANY_PAYMENT && amount > companyLimit(r.clientId)) throw new Fail("EXCEED_PAYMENT_LIMIT");
            r.destLat = d(in, "Latitude");
            r.destLng = d(in, "Longitude");
            r.destinationAddress = s(in, "DestinationAddress");
            r.distanceKm = round(km, 2);
            r.fare = amount;
            r.meterWaitingMinutes = d(in, "MeterWaitingMinutes");
            r.paymentMethodId = method;
            r.paid = method != COMPANY_PAYMENT;
            r.ended = System.currentTimeMillis();
            r.tripId = ++nextTripId;
            r.status = ENDED;
            available = true;
        });
        on("GetVehicleRequestDetail", (in, out) -> {
            Request r = request(in);
            JsonObject c = client(r.clientId);
            out.addProperty("Id", r.id);
            out.addProperty("ClientId", r.clientId);
            out.addProperty("Status", r.status);
            out.addProperty("RequestPickupAddress", r.pickupAddress);
            out.addProperty("RequestLatitude", r.lat);
            out.addProperty("RequestLongitude", r.lng);
            out.addProperty("RequestDestinationGPSLat", r.destLat);
            out.addProperty("RequestDestinationGPSLong", r.destLng);
            out.addProperty("ClientName", c == null ? "" : s(c, "Name"));
            out.addProperty("ClientPhone", c == null ? "" : s(c, "Phone"));
        });

        // Clients
        on("SearchClient", (in, out) -> {
            String text = s(in, "NameOrPhone").trim().toLowerCase(Locale.ROOT);
            out.add("Clients", array(clients.stream()
                    .filter(c -> s(c, "Name").toLowerCase(Locale.ROOT).contains(text) || s(c, "Phone").contains(text))
                    .map(c -> {
                        JsonObject o = pick(c, "ClientId", "Name", "Phone");
                        o.addProperty("PickupTimes", trips().stream().filter(t -> t.clientId == i(c, "ClientId")).count());
                        return o;
                    })));
        });
        on("GetMyClient", (in, out) -> out.add("MyClients", array(myClients.stream().filter(this::isMine))));
        on("AddMyClient", (in, out) -> {
            JsonObject o = pick(in, "ClientId", "ClientName", "ClientPhone");
            o.addProperty("Id", ++nextId);
            o.add("DriverId", driver.get("DriverId"));
            o.addProperty("PickupTimes", 1);
            myClients.add(o);
            out.addProperty("Id", i(o, "Id"));
        });
        on("UpdateMyClient", (in, out) -> {
            JsonObject o = byId(myClients, "Id", i(in, "Id"), "INVALID_CLIENT_ID");
            for (String k : List.of("ClientName", "ClientPhone", "PickupTimes")) o.add(k, in.get(k));
        });
        on("DeleteMyClient", (in, out) -> myClients.removeAll(rows(myClients, s(in, "strIDs"), "INVALID_CLIENT_ID")));

        // Location bookmarks
        on("GetAllBookmarkLocations", (in, out) -> out.add("MyLocationBookmarks", array(bookmarks.stream()
                .filter(b -> isMine(b) || (i(b, "DriverId") == 0 && i(b, "CityId") == i(in, "CityId"))))));
        on("GetMyBookmarkLocations", (in, out) -> out.add("MyLocationBookmarks", array(bookmarks.stream().filter(this::isMine))));
        on("GetCenterBookmarkLocations", (in, out) -> out.add("MyLocationBookmarks", array(bookmarks.stream()
                .filter(b -> i(b, "DriverId") == 0 && i(b, "CityId") == i(in, "CityId")))));
        on("AddLocationBookmark", (in, out) -> {
            if (locationTypes.stream().noneMatch(t -> i(t, "Id") == i(in, "TypeId"))) throw new Fail("INVALID_LOCATION_TYPE");
            JsonObject b = pick(in, "CityId", "TypeId", "Lat", "Lng", "Name", "Address", "Notes");
            b.addProperty("Id", ++nextId);
            b.add("DriverId", driver.get("DriverId"));
            bookmarks.add(b);
        });
        on("UpdateLocationBookmark", (in, out) -> {
            JsonObject b = byId(bookmarks.stream().filter(this::isMine).collect(Collectors.toList()), "Id", i(in, "Id"), "INVALID_BOOKMARK_ID");
            if (locationTypes.stream().noneMatch(t -> i(t, "Id") == i(in, "TypeId"))) throw new Fail("INVALID_LOCATION_TYPE");
            // The app sends CityId -1 on updates: a bookmark keeps its city then.
            for (String k : List.of("CityId", "TypeId", "Lat", "Lng", "Name", "Address", "Notes"))
                if (!k.equals("CityId") || i(in, k) > 0) b.add(k, in.get(k));
        });
        on("DeleteLocationBookmark", (in, out) -> {
            List<JsonObject> mine = bookmarks.stream().filter(this::isMine).collect(Collectors.toList());
            bookmarks.removeAll(rows(mine, s(in, "strIDs"), "INVALID_BOOKMARK_ID"));
        });
        on("GetLocationTypes", (in, out) -> out.add("LocationTypes", array(locationTypes.stream())));

        // Reports, computed from the ended requests
        on("GetDriverReportByDate", (in, out) -> report(in, out, d -> d, false));
        on("GetDriverReportByWeek", (in, out) -> report(in, out, d -> d.with(WEEKS.dayOfWeek(), 1), true));
        on("GetDriverReportByMonth", (in, out) -> report(in, out, d -> d.withDayOfMonth(1), false));
        on("GetDriverReportByDate_TripDetails", (in, out) -> {
            LocalDate day = dmy(in, "SelectedDate");
            tripDetails(in, out, d -> d.equals(day));
        });
        on("GetDriverReportByWeek_TripDetails", (in, out) -> tripDetails(in, out, d -> d.get(WEEKS.weekBasedYear()) == i(in, "ReportYear")
                && d.get(WEEKS.weekOfWeekBasedYear()) == i(in, "ReportWeek")));
        on("GetDriverReportByMonth_TripDetails", (in, out) -> {
            YearMonth month = YearMonth.from(dmy(in, "SelectedDate"));
            tripDetails(in, out, d -> YearMonth.from(d).equals(month));
        });
        on("GetDriverReportByOther", (in, out) -> {
            LocalDate from = dmy(in, "FromDate"), to = dmy(in, "ToDate");
            if (from.isAfter(to)) throw new Fail("INVALID_DATE_RANGE");
            JsonObject r = totals(trips().stream().filter(t -> !day(t.created).isBefore(from) && !day(t.created).isAfter(to)).collect(Collectors.toList()));
            r.addProperty("RequestedFromDate", DMY.format(from));
            r.addProperty("RequestedToDate", DMY.format(to));
            out.add("MyOtherReports", r);
        });
        on("GetDriverReportByOther_TripDetails", (in, out) -> {
            LocalDate from = dmy(in, "FromDate"), to = dmy(in, "ToDate");
            tripDetails(in, out, d -> !d.isBefore(from) && !d.isAfter(to));
        });
        on("GetDriverReport_TripMap", (in, out) -> {
            Request t = trips().stream().filter(r -> r.tripId == l(in, "TripId")).findFirst().orElseThrow(() -> new Fail("INVALID_TRIP_ID"));
            JsonObject m = new JsonObject();
            m.addProperty("TripId", t.tripId);
            m.addProperty("RequestId", t.id);
            m.addProperty("LocationCount", t.locations.size());
            m.addProperty("Locations", t.locations.stream().map(p -> p[0] + ";" + p[1]).collect(Collectors.joining("#")));
            out.add("MyTripLocations", m);
        });

        // Rental offers, bookings and the calendar
        on("GetDriverOffersByDay", (in, out) -> {
            LocalDate day = day(jsonDate(s(in, "Date")));
            List<JsonObject> items = offers.stream().filter(o -> offerRuns(o, day)).map(o -> offerInfo(o, day)).collect(Collectors.toList());
            items(out, items, items.size());
        });
        on("GetCalendarDriverSummary", (in, out) -> {
            YearMonth month = YearMonth.of(i(in, "Year"), i(in, "Month"));
            List<JsonObject> items = new ArrayList<>();
            for (LocalDate day = month.atDay(1); !day.isAfter(month.atEndOfMonth()); day = day.plusDays(1)) {
                LocalDate d = day;
                JsonObject c = new JsonObject();
                c.addProperty("Date", jsonDate(ms(d.atStartOfDay())));
                c.addProperty("HasOffer", offers.stream().anyMatch(o -> offerRuns(o, d)));
                c.addProperty("NotWorking", daysOff.stream().anyMatch(o -> covers(o, "OffFromDate", "OffToDate", d)));
                c.add("ListBookingNo", array(bookings.stream()
                        .filter(b -> i(b, "BookingStatus") != BOOKING_CANCELED && i(b, "BookingStatus") != BOOKING_REJECTED
                                && covers(b, "DepartDateTime", "ReturnDateTime", d))
                        .map(b -> b.get("BookingNo"))));
                // A day without offer, day off or booking is left out: the calendar shows it as a no-offer day.
                if (c.get("HasOffer").getAsBoolean() || c.get("NotWorking").getAsBoolean() || c.getAsJsonArray("ListBookingNo").size() > 0)
                    items.add(c);
            }
            items(out, items, items.size());
        });
        on("GetRentalBookingDetails", (in, out) -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement no : in.getAsJsonArray("ListBookingNo"))
                bookings.stream().filter(b -> s(b, "BookingNo").equals(no.getAsString())).findFirst().ifPresent(b -> items.add(bookingDetails(b)));
            items(out, items, items.size());
        });
        on("ConfirmRentalBooking", (in, out) -> booking(in).addProperty("BookingStatus", BOOKING_CONFIRMED));
        on("RejectRentalBooking", (in, out) -> booking(in).addProperty("BookingStatus", BOOKING_REJECTED));

        // Special deals and routes
        on("GetSpecialDeals", (in, out) -> {
            List<JsonObject> all = specialDeals.stream().map(this::specialDealInfo).collect(Collectors.toList());
            items(out, page(all, i(in, "PageIndex")), all.size());
        });
        on("AddSpecialDeal", (in, out) -> {
            JsonObject item = in.getAsJsonObject("Item");
            JsonObject deal = specialDeal(item, new JsonObject());
            deal.addProperty("Id", ++nextId);
            deal.addProperty("IsDisabled", false);
            specialDeals.add(deal);
            out.addProperty("Id", i(deal, "Id"));
        });
        on("UpdateSpecialDeal", (in, out) -> {
            JsonObject item = in.getAsJsonObject("Item");
            specialDeal(item, byId(specialDeals, "Id", i(item, "Id"), "INVALID_OFFER_ID")).add("IsDisabled", item.get("IsDisabled"));
        });
        on("DeleteSpecialDeal", (in, out) -> specialDeals.remove(byId(specialDeals, "Id", i(in, "OfferId"), "INVALID_OFFER_ID")));
        on("GetStartRoutePoints", (in, out) -> {
            List<JsonObject> items = routePoints.stream().filter(p -> routes.stream().anyMatch(r -> i(r, "FromPointId") == i(p, "Id")))
                    .map(p -> pick(p, "Id", "Name", "Code")).collect(Collectors.toList());
            items(out, items, items.size());
        });
        on("GetRoutes", (in, out) -> {
            List<JsonObject> items = routes.stream().filter(r -> i(r, "FromPointId") == i(in, "FromRoutePointId"))
                    .map(this::routeInfo).collect(Collectors.toList());
            items(out, items, items.size());
        });

        // Days off
        on("GetOffSchedules", (in, out) -> items(out, page(daysOff, i(in, "PageIndex")), daysOff.size()));
        on("AddOffSchedule", (in, out) -> {
            JsonObject o = dayOff(in.getAsJsonObject("Item"), new JsonObject());
            o.addProperty("Id", ++nextId);
            daysOff.add(o);
            out.addProperty("Id", i(o, "Id"));
        });
        on("UpdateOffSchedule", (in, out) -> {
            JsonObject item = in.getAsJsonObject("Item");
            dayOff(item, byId(daysOff, "Id", i(item, "Id"), "INVALID_DAY_OFF_ID"));
        });
        on("DeleteOffSchedule", (in, out) -> daysOff.remove(byId(daysOff, "Id", i(in, "Id"), "INVALID_DAY_OFF_ID")));
    }

    // ---- vehicle requests (also used by the coordinator stand-in) ----

    /** Stores a request offered by the coordinator or started by the driver; the addresses default to the nearest places. */
    public synchronized Request newRequest(int clientId, double lat, double lng, String pickupAddress,
                                           double destLat, double destLng, String destinationAddress, int paymentMethodId) {
        Request r = new Request();
        r.id = ++nextRequestId;
        r.clientId = clientId;
        r.lat = lat;
        r.lng = lng;
        r.destLat = destLat;
        r.destLng = destLng;
        r.pickupAddress = pickupAddress != null ? pickupAddress : placeAddress(lat, lng);
        r.destinationAddress = destinationAddress != null ? destinationAddress : placeAddress(destLat, destLng);
        r.paymentMethodId = paymentMethodId;
        r.maxSecondsToConfirm = i(seed, "MaxSecondsToConfirm");
        r.created = System.currentTimeMillis();
        r.status = OFFERED;
        requests.put(r.id, r);
        return r;
    }

    public synchronized Request getRequest(long id) {
        return requests.get(id);
    }

    /** The driver's request that is confirmed, at the pickup or on its way, if any. */
    public synchronized Request openRequest() {
        return requests.values().stream().filter(r -> r.status == CONFIRMED || r.status == ARRIVED || r.status == ON_TRIP)
                .reduce((a, b) -> b).orElse(null);
    }

    /** The ended requests, newest first. */
    public synchronized List<Request> trips() {
        return requests.values().stream().filter(r -> r.status == ENDED)
                .sorted(Comparator.comparingLong((Request r) -> r.created).reversed()).collect(Collectors.toList());
    }

    private Request request(JsonObject in, int... allowed) {
        Request r = requests.get(l(in, "RequestId"));
        if (r == null) throw new Fail("INVALID_REQUEST_ID");
        if (allowed.length == 0) return r;
        for (int a : allowed) if (r.status == a) return r;
        throw new Fail("INVALID_REQUEST_ID");
    }

    private JsonObject client(int clientId) {
        return clients.stream().filter(c -> i(c, "ClientId") == clientId).findFirst().orElse(null);
    }

    private double companyLimit(int clientId) {
        JsonObject c = client(clientId);
        return c == null ? 0 : d(c, "CompanyPaymentLimit");
    }

    String placeAddress(double lat, double lng) {
        return GoogleWebApis.address(places.nearest(lat, lng));
    }

    /** The fare of DriverJourneyActivity.calculateTaxiFare for a distance in km. */
    double taxiFare(double km) {
        double flag = d(fare, "FlagDownPrice"), basic = d(fare, "BasicPrice"), basicFrom = d(fare, "BasicPriceFromKm");
        double extend = d(fare, "ExtendPrice"), extendFrom = d(fare, "ExtendPriceFromKm");
        double f = km < basicFrom ? flag : km <= extendFrom ? flag + (km - basicFrom) * basic
                : flag + (extendFrom - basicFrom) * basic + (km - extendFrom) * extend;
        return Math.round(f);
    }

    static double pathMetres(List<double[]> points) {
        double m = 0;
        for (int k = 1; k < points.size(); k++)
            m += GoogleWebApis.distance(points.get(k - 1)[0], points.get(k - 1)[1], points.get(k)[0], points.get(k)[1]);
        return m;
    }

    // ---- reports ----

    private JsonObject totals(List<Request> trips) {
        JsonObject r = new JsonObject();
        // No trip gives no driver row: DriverId 0, which the range report shows as "no record".
        r.addProperty("DriverId", trips.isEmpty() ? 0 : i(driver, "DriverId"));
        r.add("VehicleId", vehicle.get("VehicleId"));
        r.add("VehicleOwnerId", vehicle.get("VehicleOwnerId"));
        r.addProperty("TotalTrip", trips.size());
        r.addProperty("TotalDistance", round(trips.stream().mapToDouble(t -> t.distanceKm).sum(), 2));
        r.addProperty("TotalFare", trips.stream().mapToDouble(t -> t.fare).sum());
        r.addProperty("DriverRevenue", trips.stream().mapToDouble(this::revenue).sum());
        return r;
    }

    private double revenue(Request t) {
        return Math.round(t.fare * d(seed, "DriverRevenuePercent") / 100);
    }

    /** One row per group of trips (day, week or month, by its first day), newest first. */
    private void report(JsonObject in, JsonObject out, UnaryOperator<LocalDate> group, boolean week) {
        TreeMap<LocalDate, List<Request>> groups = new TreeMap<>(Comparator.reverseOrder());
        for (Request t : trips()) groups.computeIfAbsent(group.apply(day(t.created)), k -> new ArrayList<>()).add(t);
        JsonArray rows = new JsonArray();
        for (Map.Entry<LocalDate, List<Request>> e : page(new ArrayList<>(groups.entrySet()), i(in, "FromIndex"))) {
            JsonObject r = totals(e.getValue());
            r.addProperty("RequestedDate", DMY.format(e.getKey()));
            if (week) {
                r.addProperty("ReportYear", e.getKey().get(WEEKS.weekBasedYear()));
                r.addProperty("ReportWeek", e.getKey().get(WEEKS.weekOfWeekBasedYear()));
            }
            rows.add(r);
        }
        out.add("MyReports", rows);
    }

    private void tripDetails(JsonObject in, JsonObject out, Predicate<LocalDate> onDay) {
        List<Request> list = trips().stream().filter(t -> onDay.test(day(t.created))).collect(Collectors.toList());
        JsonArray rows = new JsonArray();
        for (Request t : page(list, i(in, "FromIndex"))) {
            JsonObject r = new JsonObject();
            r.addProperty("Id", t.tripId);
            r.addProperty("RequestCreatedDate", DMY_HM.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(t.created), ZoneId.systemDefault())));
            r.addProperty("RequestPickupAddress", t.pickupAddress);
            r.addProperty("DestinationAddress", t.destinationAddress);
            r.addProperty("Distance", t.distanceKm);
            r.addProperty("Fare", t.fare);
            r.addProperty("DriverRevenue", revenue(t));
            rows.add(r);
        }
        out.add("MyTripsDetails", rows);
    }

    // ---- rental offers, bookings, special deals, routes, days off ----

    private JsonObject route(int routeId) {
        return routes.stream().filter(r -> i(r, "RouteId") == routeId).findFirst().orElse(null);
    }

    private String pointName(int pointId) {
        return routePoints.stream().filter(p -> i(p, "Id") == pointId).map(p -> s(p, "Name")).findFirst().orElse("");
    }

    /** RouteInfo keys: RouteId, FromPoint, ToPoint, IsTwoWay, MaxKm, MaxHour, BaseFare. */
    private JsonObject routeInfo(JsonObject r) {
        JsonObject o = pick(r, "RouteId", "IsTwoWay", "MaxKm", "MaxHour", "BaseFare");
        o.addProperty("FromPoint", pointName(i(r, "FromPointId")));
        o.addProperty("ToPoint", pointName(i(r, "ToPointId")));
        return o;
    }

    private boolean offerRuns(JsonObject o, LocalDate day) {
        return !o.get("IsDisabled").getAsBoolean() && covers(o, "OfferFrom", "OfferTo", day)
                && (o.get("IsRunAllWeekDays").getAsBoolean()
                || List.of(s(o, "RunWeekDays").replace(" ", "").split(",")).contains(day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)));
    }

    /** The enabled special deal on the route that covers the day, if any. */
    private JsonObject dealOn(int routeId, LocalDate day) {
        return specialDeals.stream().filter(s -> i(s, "RouteId") == routeId && !s.get("IsDisabled").getAsBoolean()
                && covers(s, "OfferFrom", "OfferTo", day)).findFirst().orElse(null);
    }

    private JsonObject offerInfo(JsonObject o, LocalDate day) {
        JsonObject info = o.deepCopy();
        JsonObject route = routeInfo(route(i(o, "RouteId")));
        for (String k : List.of("FromPoint", "ToPoint", "IsTwoWay", "MaxKm", "MaxHour")) info.add(k, route.get(k));
        JsonObject deal = dealOn(i(o, "RouteId"), day);
        info.addProperty("IsSpecialDeal", deal != null);
        if (deal != null) info.add("DiscountPercent", deal.get("DiscountPercent"));
        return info;
    }

    private JsonObject bookingDetails(JsonObject b) {
        JsonObject offer = offers.stream().filter(o -> i(o, "Id") == i(b, "OfferId")).findFirst().orElseThrow();
        JsonObject route = routeInfo(route(i(offer, "RouteId")));
        JsonObject o = b.deepCopy();
        o.remove("OfferId");
        for (String k : List.of("RouteId", "FromPoint", "ToPoint", "IsTwoWay", "MaxKm", "MaxHour")) o.add(k, route.get(k));
        o.add("DriverId", driver.get("DriverId"));
        o.add("DriverName", driver.get("DriverName"));
        // Costs: the base fare less the discount, extra days past the first, hours past the
        // route's MaxHour on a one-day rental, the weekend fee for each Saturday and Sunday, and VAT.
        LocalDateTime depart = local(jsonDate(s(b, "DepartDateTime"))), back = local(jsonDate(s(b, "ReturnDateTime")));
        long days = ChronoUnit.DAYS.between(depart.toLocalDate(), back.toLocalDate()) + 1;
        long extraHours = days > 1 ? 0 : Math.max(0, (long) Math.ceil(ChronoUnit.MINUTES.between(depart, back) / 60.0 - d(route, "MaxHour")));
        long weekendDays = depart.toLocalDate().datesUntil(back.toLocalDate().plusDays(1))
                .filter(d -> d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY).count();
        double base = d(offer, "BaseFare"), discounted = base - i(b, "DiscountPercent") * base / 100;
        double extraDays = (days - 1) * d(offer, "ExtraDayFare"), extraHourCost = extraHours * d(offer, "ExtraHourFare");
        double weekend = weekendDays * d(offer, "WeekendFee");
        double vat = Math.round((discounted + extraDays + extraHourCost + weekend) * d(seed, "VATPercent") / 100);
        o.addProperty("BaseFare", base);
        o.addProperty("ExtraDaysCost", extraDays);
        o.addProperty("ExtraDaysCalculated", days - 1);
        o.addProperty("ExtraHoursCost", extraHourCost);
        o.addProperty("ExtraHoursCalculated", extraHours);
        o.add("WeekendFee", offer.get("WeekendFee"));
        o.addProperty("WeekendFeeCalculated", weekend);
        o.addProperty("VATTax", vat);
        o.addProperty("TotalCost", discounted + extraDays + extraHourCost + weekend + vat);
        return o;
    }

    private JsonObject booking(JsonObject in) {
        JsonObject b = bookings.stream().filter(o -> s(o, "BookingNo").equals(s(in, "BookingNumber").trim())).findFirst()
                .orElseThrow(() -> new Fail("INVALID_BOOKING_NUMBER"));
        if (i(b, "BookingStatus") != BOOKING_WAITING) throw new Fail("BOOKING_NOT_WAITING_FOR_CONFIRMATION");
        return b;
    }

    private JsonObject specialDeal(JsonObject item, JsonObject deal) {
        if (route(i(item, "RouteId")) == null) throw new Fail("INVALID_ROUTE_ID");
        if (i(item, "DiscountPercent") < 1 || i(item, "DiscountPercent") > 99) throw new Fail("INVALID_DISCOUNT_PERCENT");
        if (jsonDate(s(item, "OfferFrom")) > jsonDate(s(item, "OfferTo"))) throw new Fail("INVALID_DATE_RANGE");
        for (String k : List.of("RouteId", "OfferFrom", "OfferTo", "DiscountPercent")) deal.add(k, item.get(k));
        return deal;
    }

    /** SpecialDealInfo keys: the deal joined with its route. */
    private JsonObject specialDealInfo(JsonObject deal) {
        JsonObject o = routeInfo(route(i(deal, "RouteId")));
        for (String k : List.of("Id", "OfferFrom", "OfferTo", "DiscountPercent", "IsDisabled")) o.add(k, deal.get(k));
        return o;
    }

    private JsonObject dayOff(JsonObject item, JsonObject dayOff) {
        if (jsonDate(s(item, "OffFromDate")) > jsonDate(s(item, "OffToDate"))) throw new Fail("INVALID_DATE_RANGE");
        dayOff.add("OffFromDate", item.get("OffFromDate"));
        dayOff.add("OffToDate", item.get("OffToDate"));
        return dayOff;
    }

    private boolean covers(JsonObject o, String fromKey, String toKey, LocalDate day) {
        return !day(jsonDate(s(o, fromKey))).isAfter(day) && !day(jsonDate(s(o, toKey))).isBefore(day);
    }

    private boolean isMine(JsonObject o) {
        return i(o, "DriverId") == i(driver, "DriverId");
    }

    // ---- JSON and list helpers ----

    private static void items(JsonObject out, List<JsonObject> items, int total) {
        out.addProperty("TotalCount", total);
        out.addProperty("TotalPages", (total + PAGE - 1) / PAGE);
        out.add("Items", array(items.stream()));
    }

    static <T> List<T> page(List<T> all, int fromIndex) {
        int from = Math.min(Math.max(fromIndex, 0), all.size());
        return all.subList(from, Math.min(from + PAGE, all.size()));
    }

    private static JsonArray array(java.util.stream.Stream<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(e -> a.add(e.deepCopy()));
        return a;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k)) o.add(k, from.get(k).deepCopy());
        return o;
    }

    private static JsonObject byId(List<JsonObject> list, String key, int id, String error) {
        return list.stream().filter(o -> i(o, key) == id).findFirst().orElseThrow(() -> new Fail(error));
    }

    /** The rows whose Id is in the comma list "3,5"; every Id must be in the list. */
    private static List<JsonObject> rows(List<JsonObject> list, String ids, String error) {
        List<JsonObject> rows = new ArrayList<>();
        for (String id : ids.split(",")) {
            try {
                rows.add(byId(list, "Id", Integer.parseInt(id.trim()), error));
            } catch (NumberFormatException e) {
                throw new Fail(error);
            }
        }
        return rows;
    }

    private List<JsonObject> list(String key, String... dateKeys) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            for (String k : dateKeys) {
                LocalDateTime t = seedDate(s(o, k), monthShift);
                o.addProperty(k, jsonDate(ms(t)));
            }
            l.add(o);
        }
        return l;
    }

    static int i(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    static long l(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0;
    }

    static double d(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }

    static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }

    // ---- dates ----

    /** "/Date(ms+zone)/" with this JVM's zone, as util.utils.convertDateToJSONString writes it. */
    public static String jsonDate(long ms) {
        return "/Date(" + ms + ZONE.format(ZoneId.systemDefault().getRules().getOffset(Instant.ofEpochMilli(ms))) + ")/";
    }

    /** The milliseconds of "/Date(ms)/" or "/Date(ms+zone)/". */
    public static long jsonDate(String text) {
        Matcher m = JSON_DATE.matcher(text.trim());
        if (!m.matches()) throw new Fail("INVALID_DATE");
        return Long.parseLong(m.group(1));
    }

    /** A seed date as the wall-clock time in the zone it carries, moved by some months. */
    static LocalDateTime seedDate(String text, long months) {
        Matcher m = JSON_DATE.matcher(text.trim());
        if (!m.matches()) throw new IllegalArgumentException("seed date " + text);
        ZoneOffset zone = m.group(2) == null ? ZoneOffset.UTC : ZoneOffset.of(m.group(2));
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(m.group(1))), zone).plusMonths(months);
    }

    static long ms(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static LocalDateTime local(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
    }

    static LocalDate day(long ms) {
        return local(ms).toLocalDate();
    }

    private static LocalDate dmy(JsonObject in, String key) {
        try {
            return LocalDate.parse(s(in, key).trim(), DMY);
        } catch (RuntimeException e) {
            throw new Fail("INVALID_DATE");
        }
    }
}
