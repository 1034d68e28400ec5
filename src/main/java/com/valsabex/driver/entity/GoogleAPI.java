/*
 * Wraps the Google Geocoding and Directions web services. GetAddress turns a coordinate into an
 * Address and GetRoute turns two coordinates into a Route, each by sending an HTTP GET, reading
 * the body as text and handing it to the matching parser class. When the parsed reply carries a
 * non-empty responseStatus, meaning the service did not answer "OK", each method repeats the
 * request through its keyed variant and returns that result instead. Network failures are printed
 * and yield null, so callers must check for null. The parser classes are inner classes that read
 * the JSON in their constructors and swallow parse errors.
 */
package com.valsabex.driver.entity;

import com.zenridex.collection.Collections;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAPI {
    private static GoogleAPI _current = null;
    private GoogleAPI() { }
    public static GoogleAPI getCurrent() {
        if (_current == null)
            _current = new GoogleAPI();

        return _current;
    }

    public Address GetAddress(double latitude, double longitude){
        // Locale.US keeps the decimal separator a dot on any device; %f prints six decimals, so
        // 10.7769, 106.7009 becomes "latlng=10.776900,106.700900". This client sets no timeouts,
        // unlike the one in GetRoute.
        String url = String.format(Locale.US, "http://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true", latitude, longitude);
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Accept", "application/json");

        Address result = null;
        try {
            // execute blocks on network I/O; on Android a call from the main thread fails with
            // NetworkOnMainThreadException, which this catch does not handle.
            HttpResponse httpResponse = client.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            String content = EntityUtils.toString(entity);
            // The constructor never yields null, so the retry runs exactly when the status was not
            // "OK", for example "OVER_QUERY_LIMIT". A body that is not valid JSON leaves
            // responseStatus empty, so no retry happens and an Address with empty fields comes
            // back.
            result = new Address(content);
            // Retry with the API key when the keyless request reports an error status
            if (result != null && !result.responseStatus.equals(""))
                result = GetAddressByAPIKey(latitude, longitude);

        } catch (IOException e) {
            // If the first request fails, null is returned without trying the keyed variant; if
            // the retry fails, its null replaces the first result.
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Sends the request with a key parameter and has no further fallback: the reply is returned
     * whatever its status, and an I/O failure gives null.
     */
    public Address GetAddressByAPIKey(double latitude, double longitude){
        String url = String.format(Locale.US, "http://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true&key=%s", latitude, longitude, "YOUR_GOOGLE_MAPS_API_KEY");
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Accept", "application/json");

        Address result = null;
        try {
            HttpResponse httpResponse = client.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            String content = EntityUtils.toString(entity);
            result = new Address(content);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public Route GetRoute(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        String url = String.format(Locale.US, "http://maps.googleapis.com/maps/api/directions/json?origin=%f,%f&destination=%f,%f&sensor=false", fromLatitude, fromLongitude, toLatitude, toLongitude);
        Route result = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Accept", "application/json");

            // A connection not opened within 5000 ms, or a read that waits more than 6000 ms for
            // data, ends in an IOException, so the method returns null.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 6000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpResponse httpResponse = httpclient.execute(httpGet);

            HttpEntity entity = httpResponse.getEntity();
            String content = EntityUtils.toString(entity);

            // Same retry rule as GetAddress: a non-OK status calls GetRouteByAPIKey, whose result,
            // possibly null, replaces this one.
            result = new Route(content);
            // Retry with the API key when the keyless request reports an error status
            if (result != null && !result.responseStatus.equals(""))
                result = GetRouteByAPIKey(fromLatitude, fromLongitude, toLatitude, toLongitude);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Keyed variant with the same timeouts; it returns the reply as parsed, with no further retry.
     */
    public Route GetRouteByAPIKey(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        String url = String.format(Locale.US, "http://maps.googleapis.com/maps/api/directions/json?origin=%f,%f&destination=%f,%f&sensor=false&key=%s", fromLatitude, fromLongitude, toLatitude, toLongitude, "YOUR_GOOGLE_MAPS_API_KEY");
        Route result = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Accept", "application/json");

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 6000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpResponse httpResponse = httpclient.execute(httpGet);

            HttpEntity entity = httpResponse.getEntity();
            String content = EntityUtils.toString(entity);

            result = new Route(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }





    /**
     * Returns the named array's items as strings, or null when the key is missing or is not an
     * array, never an empty list in that case.
     */
    private static List<String> getJSONStringArray(JSONObject obj, String name) {
        List<String> result = null;
        try {
            JSONArray arr = obj.getJSONArray(name);
            result = new ArrayList<String>();
            for (int i = 0, count = arr.length(); i < count; i++) {
                result.add(arr.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }


    /**
     * Reverse-geocoding result; every field starts as an empty string and keeps it for any part
     * the reply lacks. Being an inner class, it is created through a GoogleAPI instance.
     */
    public class Address {

        public String StreetNumber = "";
        public String Street = "";
        public String City = "";
        public String Country = "";
        public String State = "";
        public String District = "";
        public String Ward = "";
        /**
         * Stays empty when the status was "OK" or the body could not be parsed; otherwise holds
         * the service's status text, which GetAddress uses to decide on a retry.
         */
        public String responseStatus = "";

        public Address(String json) {

            try {
                JSONObject jsonObj = new JSONObject(json);
                String status = jsonObj.getString("status");

                if (status != null && status.equals("OK")) {
                    JSONArray jsonArr = jsonObj.getJSONArray("results");
                    // Only the first result is read; "OK" with an empty results array leaves every
                    // field empty and no retry follows.
                    if (jsonArr.length() != 0) {
                        JSONObject JSONAddress = jsonArr.getJSONObject(0);
                        JSONArray addressComponents = JSONAddress.getJSONArray("address_components");

                        List<AddressComponent> arrComponents = new ArrayList<AddressComponent>();
                        for (int i = 0, count = addressComponents.length(); i < count; i++) {
                            JSONObject ac = addressComponents.getJSONObject(i);
                            arrComponents.add(new AddressComponent(ac));
                        }

                        // Each lookup takes the first component whose Types list contains the
                        // given type; a null match leaves the field as "".
                        AddressComponent streetNumber = Collections.from(arrComponents)
                                .where("Types", Collections.contains("street_number")).first();
                        if (streetNumber != null)
                            StreetNumber = streetNumber.LongName;

                        AddressComponent street = Collections.from(arrComponents)
                                .where("Types", Collections.contains("route")).first();
                        if (street != null)
                            Street = street.LongName;

                        AddressComponent country = Collections.from(arrComponents)
                                .where("Types", Collections.contains("country")).first();
                        if (country != null) {
                            // Country keeps the short code, such as "VN", not the full name.
                            Country = country.ShortName;
                            // For Vietnam the top administrative level becomes the city with
                            // "City" removed, so "Ho Chi Minh City" becomes "Ho Chi Minh"; level
                            // two gives the district and sublocality the ward. Elsewhere locality
                            // gives the city and the top level the state, and District and Ward
                            // stay empty.
                            if (country.ShortName.equals("VN")) {
                                AddressComponent city = Collections.from(arrComponents)
                                        .where("Types", Collections.contains("administrative_area_level_1")).first();
                                if (city != null)
                                    City = city.LongName.replace("City", "").trim();

                                AddressComponent district = Collections.from(arrComponents)
                                        .where("Types", Collections.contains("administrative_area_level_2")).first();
                                if (district != null)
                                    District = district.LongName;

                                AddressComponent ward = Collections.from(arrComponents)
                                        .where("Types", Collections.contains("sublocality")).first();
                                if (ward != null)
                                    Ward = ward.LongName;

                            } else {
                                AddressComponent city = Collections.from(arrComponents)
                                        .where("Types", Collections.contains("locality")).first();
                                if (city != null)
                                    City = city.LongName;

                                AddressComponent state = Collections.from(arrComponents)
                                        .where("Types", Collections.contains("administrative_area_level_1")).first();
                                if (state != null)
                                    State = state.LongName;

                            }

                        }
                    }

                } else {
                    // For example "ZERO_RESULTS" for a point with no known address.
                    responseStatus = status.toString();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public class Route {

        /**
         * Distance in metres of the first leg of the first route; stays 0 when no route or leg
         * came back.
         */
        public int distanceValue = 0;
        public String responseStatus = "";
        /**
         * Encoded overview polyline of the first route; stays null when the reply had no route.
         */
        private String overviewPolyline;

        public Route(String json) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                String status = jsonObj.getString("status");
                if (status != null && status.equals("OK")) {
                    JSONArray jsonArr = jsonObj.getJSONArray("routes");
                    if (jsonArr.length() != 0) {
                        JSONObject JSONRoute = jsonArr.getJSONObject(0);
                        overviewPolyline = JSONRoute.getJSONObject("overview_polyline").getString("points");

                        JSONArray legs = JSONRoute.getJSONArray("legs");
                        if (legs.length() > 0) {
                            JSONObject distance = legs.getJSONObject(0).getJSONObject("distance");
                            distanceValue = distance.getInt("value");
                        }
                    }
                } else {
                    responseStatus = status.toString();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Decodes the polyline into map points with PolyUtil; an absent or empty polyline gives a
         * new empty list, never null.
         */
        public List<LatLng> getPolylinePoints() {
            List<LatLng> pointsList;
            if (overviewPolyline != null && !overviewPolyline.equals(""))
                pointsList = PolyUtil.decode(overviewPolyline);
            else
                pointsList = new ArrayList<>();

            return pointsList;
        }
    }

    public class AddressComponent {
        public List<String> Types;
        public String LongName;
        public String ShortName;

        /**
         * A missing types array leaves Types null without stopping; a missing long_name stops the
         * rest, leaving LongName and ShortName null.
         */
        public AddressComponent(JSONObject jsonObj) {
            try {
                Types = getJSONStringArray(jsonObj, "types");
                LongName = jsonObj.getString("long_name");
                ShortName = jsonObj.getString("short_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
