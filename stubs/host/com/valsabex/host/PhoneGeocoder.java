// Stand-in for the phone's geocoding service behind android.location.Geocoder (a Robolectric shadow), not the real service.
package com.valsabex.host;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone answers an address typed by name through Google's geocoding web API (the stand-in of stubs/server);
 * without this, Robolectric's geocoder waits 15 s and throws. Reverse lookups find no address, as under Robolectric's
 * own shadow, so the app asks Google's web API itself (GoogleAPI.GetAddress). Registered in robolectric.properties.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>();
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://maps.googleapis.com/maps/api/geocode/json?address="
                + URLEncoder.encode(locationName, StandardCharsets.UTF_8)).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        JsonObject body;
        try (InputStream in = connection.getInputStream()) {
            body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<Address> addresses = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray("results")) {
            if (addresses.size() >= maxResults) {
                break;
            }
            JsonObject result = e.getAsJsonObject();
            JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, result.get("formatted_address").getAsString());
            address.setLatitude(location.get("lat").getAsDouble());
            address.setLongitude(location.get("lng").getAsDouble());
            addresses.add(address);
        }
        return addresses;
    }
}
