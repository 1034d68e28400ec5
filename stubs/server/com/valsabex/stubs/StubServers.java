/*
 * Starts the stand-in servers the app talks to, all on 127.0.0.1: the backend replacement
 * (Backend, HTTPS on port 3080), the Google web API stand-ins (GoogleWebApis, port 80) and the coordinator
 * stand-in (Coordinator, the seed's CoordinatorServerPort). main() reads coordinator commands from
 * standard input (type "help"); tests call start() and stop() in-process, with a fresh state from
 * the seed each time, and the methods below to push the coordinator's messages.
 */
package com.valsabex.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

public final class StubServers {
    public static final int BACKEND_PORT = 3080, GOOGLE_PORT = 80;
    /** Paths relative to the project folder, where Maven runs the tests. */
    public static final Path SEED = Paths.get("stubs", "seed.json");

    public static Backend backend;
    public static Coordinator coordinator;
    public static GoogleWebApis google;

    private static final String HELP = String.join("\n",
            "request [LAT LNG DEST_LAT DEST_LNG [CLIENT_ID [PAYMENT_METHOD_ID]]]  offer a vehicle request (Driver.VehicleRequest);",
            "        without points: from the place nearest the driver's last position to the next place of the list",
            "cancel REQUEST_ID [REASON...]   the client cancels (VehicleRequest.Canceled)",
            "paid REQUEST_ID                 the company confirms the payment of an ended trip (Client.Payment.Confirmed)",
            "taken REQUEST_ID                another driver confirmed the offered request (DriverConfirm then gets OTHER_DRIVER_CONFIRMED)",
            "requests                        list the requests and their statuses",
            "stop / start                    the coordinator stops listening and drops its links / listens again",
            "elsewhere                       the driver signs in on another phone: the app's next link is refused",
            "quit                            stop the servers");

    private StubServers() {
    }

    public static synchronized void start() throws IOException {
        start(SEED);
    }

    /** Starts with the seed file; the place list is places.json beside it. */
    public static synchronized void start(Path seedFile) throws IOException {
        stop();
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        google = new GoogleWebApis(seedFile.resolveSibling("places.json"));
        backend = new Backend(seed, google);
        coordinator = new Coordinator(backend);
        try {
            backend.start(BACKEND_PORT, seedFile.resolveSibling("backend.p12"));
            google.start(GOOGLE_PORT);
            coordinator.start(seed.get("CoordinatorServerPort").getAsInt());
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        if (coordinator != null) coordinator.stop();
        if (google != null) google.stop();
        if (backend != null) backend.stop();
        coordinator = null;
        google = null;
        backend = null;
    }

    /** Stores a vehicle request in the backend and pushes Driver.VehicleRequest; addresses are the nearest places. */
    public static Backend.Request vehicleRequest(double lat, double lng, double destLat, double destLng, int clientId, int paymentMethodId) {
        Backend.Request r;
        synchronized (backend) {
            r = backend.newRequest(clientId, lat, lng, null, destLat, destLng, null, paymentMethodId);
        }
        JsonObject c = new JsonObject();
        c.addProperty("RequestId", r.id);
        c.addProperty("PickupAddress", r.pickupAddress);
        c.addProperty("Latitude", r.lat);
        c.addProperty("Longitude", r.lng);
        c.addProperty("PaymentMethodId", r.paymentMethodId);
        c.addProperty("MaxSecondsToConfirm", r.maxSecondsToConfirm);
        c.addProperty("DestinationAddress", r.destinationAddress);
        c.addProperty("DestinationLatitude", r.destLat);
        c.addProperty("DestinationLongitude", r.destLng);
        coordinator.push("Driver.VehicleRequest", c);
        return r;
    }

    /** The client cancels a request that is offered, confirmed or at the pickup; pushes VehicleRequest.Canceled. */
    public static int cancelRequest(long requestId, String reason) {
        synchronized (backend) {
            Backend.Request r = known(requestId);
            if (r.status != Backend.OFFERED && r.status != Backend.CONFIRMED && r.status != Backend.ARRIVED)
                throw new IllegalStateException("request " + requestId + " can no longer be canceled (status " + r.status + ")");
            r.status = Backend.CANCELED_BY_CLIENT;
            r.cancelReason = reason;
        }
        JsonObject c = new JsonObject();
        c.addProperty("RequestId", requestId);
        c.addProperty("CancelReason", reason);
        return coordinator.push("VehicleRequest.Canceled", c);
    }

    /** The company confirms the payment of a trip ended with the company payment method; pushes Client.Payment.Confirmed. */
    public static int paymentConfirmed(long requestId) {
        synchronized (backend) {
            Backend.Request r = known(requestId);
            if (r.status != Backend.ENDED || r.paymentMethodId != Backend.COMPANY_PAYMENT || r.paid)
                throw new IllegalStateException("request " + requestId + " has no company payment waiting");
            r.paid = true;
        }
        JsonObject c = new JsonObject();
        c.addProperty("RequestId", requestId);
        return coordinator.push("Client.Payment.Confirmed", c);
    }

    /** Another driver confirmed the offered request first. */
    public static void takenByOtherDriver(long requestId) {
        synchronized (backend) {
            Backend.Request r = known(requestId);
            if (r.status != Backend.OFFERED) throw new IllegalStateException("request " + requestId + " is not offered");
            r.status = Backend.TAKEN_BY_OTHER_DRIVER;
        }
    }

    /** The driver's account signs in on another phone (the backend's Login), then the coordinator drops its links. */
    public static void signInElsewhere() {
        JsonObject otherPhone = new JsonObject();
        otherPhone.addProperty("Email", backend.driver.get("Email").getAsString());
        otherPhone.addProperty("Password", backend.driver.get("Password").getAsString());
        backend.call("Login", otherPhone);
        coordinator.dropLinks();
    }

    private static Backend.Request known(long requestId) {
        Backend.Request r = backend.getRequest(requestId);
        if (r == null) throw new IllegalArgumentException("no request " + requestId);
        return r;
    }

    /** Runs one command line as typed on standard input and returns the answer. */
    public static String command(String line) {
        if (backend == null) return "error: the servers are not running";
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "request": {
                    double[] p;
                    if (w.length >= 5) {
                        p = new double[]{Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])};
                    } else {
                        JsonObject from = backend.lastLat != 0 || backend.lastLng != 0 ? google.nearest(backend.lastLat, backend.lastLng) : google.places.get(0);
                        JsonObject to = google.places.get((google.places.indexOf(from) + 1) % google.places.size());
                        p = new double[]{from.get("Lat").getAsDouble(), from.get("Lng").getAsDouble(), to.get("Lat").getAsDouble(), to.get("Lng").getAsDouble()};
                    }
                    int clientId = w.length >= 6 ? Integer.parseInt(w[5]) : backend.clients.get(0).get("ClientId").getAsInt();
                    int method = w.length >= 7 ? Integer.parseInt(w[6]) : 1;
                    Backend.Request r = vehicleRequest(p[0], p[1], p[2], p[3], clientId, method);
                    return "request " + r.id + " (" + r.pickupAddress + " -> " + r.destinationAddress + ") sent to "
                            + coordinator.connected() + " app link(s)";
                }
                case "cancel":
                    return "sent to " + cancelRequest(Long.parseLong(w[1]),
                            w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : "Client canceled") + " app link(s)";
                case "paid":
                    return "sent to " + paymentConfirmed(Long.parseLong(w[1])) + " app link(s)";
                case "taken":
                    takenByOtherDriver(Long.parseLong(w[1]));
                    return "request " + w[1] + " taken by another driver";
                case "requests":
                    synchronized (backend) {
                        return backend.requests.values().stream().map(r -> "request " + r.id + " status " + r.status
                                + (r.tripId > 0 ? " trip " + r.tripId : "") + ": " + r.pickupAddress + " -> " + r.destinationAddress)
                                .collect(Collectors.joining("\n"));
                    }
                case "stop":
                    coordinator.stop();
                    return "the coordinator stopped";
                case "start":
                    coordinator.start(backend.seed.get("CoordinatorServerPort").getAsInt());
                    return "the coordinator listens again";
                case "elsewhere":
                    signInElsewhere();
                    return "signed in on another phone";
                case "":
                    return "";
                default:
                    return HELP;
            }
        } catch (RuntimeException | IOException e) {
            return "error: " + e.getMessage();
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start(args.length > 0 ? Paths.get(args[0]) : SEED);
        Runtime.getRuntime().addShutdownHook(new Thread(StubServers::stop));
        System.out.println("Backend on 127.0.0.1:" + BACKEND_PORT + ", Google stand-ins on 127.0.0.1:" + GOOGLE_PORT
                + ", coordinator on 127.0.0.1:" + backend.seed.get("CoordinatorServerPort").getAsInt()
                + ". Sign in as " + backend.driver.get("Email").getAsString() + " / " + backend.driver.get("Password").getAsString());
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                stop();
                return;
            }
            System.out.println(command(line));
        }
        // No more input (started in the background): keep serving until the process is stopped.
        Thread.currentThread().join();
    }
}
