/*
 * Lets the user pick a bookmark's position on a map and shows a suggested address for it. The
 * camera starts at the selected bookmark, or else at the app's latest location. Each camera move
 * copies the target into LocationBookmarkEditableActivity's static lat/lng, clears the street
 * number and, after a 2-second pause, starts a Geocoder lookup. Two seconds after that, if
 * addressStr is still empty, a second lookup through GoogleAPI runs for setPosition. Either result
 * fills tv_address, the activity's street-number field and setAddress, and may seed addNewPlace
 * for a new bookmark.
 */
package com.valsabex.driver;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.valsabex.driver.WebService.LocationBookmark;
import com.valsabex.driver.entity.GoogleAPI;
import com.valsabex.driver.util.ConstantVariable;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationBookmarkEditMapFragment extends Fragment {

    /**
     * Stays null until setUpMapIfNeeded gets a map from the child fragment; once set, later setup
     * calls do nothing.
     */
    GoogleMap mMap;
    /**
     * Latest camera target, also the point handed to the GoogleAPI fallback lookup.
     */
    LatLng setPosition;
    float zoomLevel = ConstantVariable.ZOOM_LEVEL_DEFAULT;
    /**
     * Geocoder result; the fallback check treats null or empty as no address found.
     */
    String addressStr = "";
    /**
     * Overwritten by each lookup result while it is empty, so it keeps the first lookup text that
     * turns out non-empty.
     */
    String addNewPlace = "";
    /**
     * A single Location reused for every Geocoder lookup; each camera move overwrites its
     * coordinates.
     */
    Location currentLocation;
    Handler mHandler;
    TextView tv_address;
    String strStreetNumber = "";
    LocationBookmark selectedLocationBookmark;

    public LocationBookmarkEditMapFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_editmaplocationbookmark, container, false);

        tv_address = (TextView) rootView.findViewById(R.id.tv_address);

        // Publishes these views through the activity's static fields; the camera listener and both
        // lookup tasks write into edt_street_number.
        LocationBookmarkEditableActivity.edt_street_number = (EditText) rootView.findViewById(R.id.edt_street_number);
        LocationBookmarkEditableActivity.btn_set_location = (Button) rootView.findViewById(R.id.btn_set_location);

        // The camera listener dereferences currentLocation and mHandler, which are created only
        // after this call, so both must exist before its first callback.
        setUpMapIfNeeded();

        currentLocation = new Location("fused");
        mHandler = new Handler();

        return rootView;
    }

    /**
     * getMap() may return null; nothing is configured then, and mMap stays null so a later call
     * would retry.
     */
    private void setUpMapIfNeeded() {

        if (mMap == null) {
            mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
                    .getMap();

            if (mMap != null) {

                mMap.getUiSettings().setCompassEnabled(false);

                mMap.setOnCameraChangeListener(mGoogleMapOnCameraChangeListener);

                // An existing bookmark takes precedence over the app's latest location as the
                // starting point.
                selectedLocationBookmark = LocationBookmarkEditableActivity.selectedLocationBookmark;

                if (selectedLocationBookmark != null) {
                    setPosition = new LatLng(selectedLocationBookmark.getLat(), selectedLocationBookmark.getLng());
                } else {

                    Location location = ValsaBexDriverApp.applicationData.latestLocation;
                    if (location != null) {
                        setPosition = new LatLng(location.getLatitude(), location.getLongitude());
                    }

                }

                // Moves the camera to setPosition at the default zoom over 200 ms; with no position
                // known yet the camera stays where it is.
                if (setPosition != null)
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(setPosition, zoomLevel), 200, null);

            }
        }

    }

    /**
     * Runs after each camera move and restarts the debounced address lookup for the new target.
     */
    private GoogleMap.OnCameraChangeListener mGoogleMapOnCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

            setPosition = cameraPosition.target;

            if (setPosition != null) {
                // A target with both coordinates exactly 0 is ignored: (0.0, 0.0) is skipped, but
                // (0.0, 105.8) is used.
                if (setPosition.latitude != 0 || setPosition.longitude != 0) {

                    currentLocation.setLatitude(setPosition.latitude);
                    currentLocation.setLongitude(setPosition.longitude);

                    LocationBookmarkEditableActivity.lat = setPosition.latitude;
                    LocationBookmarkEditableActivity.lng = setPosition.longitude;

                    LocationBookmarkEditableActivity.edt_street_number.setText("");
                    tv_address.setText(getString(R.string.getting_address));
                    // Removing the pending runnable before reposting debounces the lookup: changes
                    // at 0, 0.5 and 1.2 s lead to a single lookup at 3.2 s.
                    mHandler.removeCallbacks(CallGetCurrentAddressTask);
                    mHandler.postDelayed(CallGetCurrentAddressTask, 2000L);
                }
            }

        }
    };

    /**
     * Starts the Geocoder task for currentLocation, then schedules the fallback check 2 s later.
     */
    private Runnable CallGetCurrentAddressTask = new Runnable() {

        @Override
        public void run() {
            try {
                if (currentLocation != null) {
                    getAddressTask = new GetAddressTask(getActivity().getApplicationContext());
                    getAddressTask.execute(currentLocation);

                    // Fall back to the Google API lookup if the geocoder gave no address
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // addressStr still holds the previous lookup's text until the new
                            // Geocoder task posts, so after an earlier success a slow Geocoder
                            // does not trigger the fallback.
                            if (addressStr == null || addressStr.equals("")) {

                                if (getCurrentAddressTask != null)
                                    getCurrentAddressTask.cancel(true);

                                getCurrentAddressTask = new GetCurrentAddressTask();
                                getCurrentAddressTask.execute(setPosition);

                            }

                        }
                    }, 2000L);

                }
            } catch (Exception ex) {

            }

        }
    };

    /**
     * Each run replaces this reference without cancelling an earlier Geocoder task.
     */
    GetAddressTask getAddressTask = null;

    /**
     * Reverse-geocodes one Location off the UI thread into street, commune and district text; it
     * returns "" on I/O or argument errors or when no address comes back.
     */
    private class GetAddressTask extends AsyncTask<Location, Void, String> {
        Context localContext;

        public GetAddressTask(Context context) {

            super();
            localContext = context;

        }

        @Override
        protected String doInBackground(Location... params) {

            String strAddress = "";

            Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());

            Location loc = params[0];
            List<Address> addresses = null;

            try {
                // Asks for at most one result.
                addresses = geocoder.getFromLocation(loc.getLatitude(),
                        loc.getLongitude(), 1);

            } catch (IOException e1) {
                e1.printStackTrace();

                return strAddress;
            } catch (IllegalArgumentException e2) {

                e2.printStackTrace();

                return strAddress;
            }

            if (addresses != null && addresses.size() > 0) {
                try {
                    Address address = addresses.get(0);

                    // The street number goes into a shared field rather than the returned text;
                    // onPostExecute reads it back.
                    strStreetNumber = address.getSubThoroughfare();
                    if (strStreetNumber == null)
                        strStreetNumber = "";
                    strStreetNumber = strStreetNumber.trim();

                    String strStreet = address.getThoroughfare();
                    if (strStreet == null)
                        strStreet = "";
                    strStreet = strStreet.trim();

                    String strCommune = address.getSubLocality();
                    if (strCommune == null)
                        strCommune = "";

                    String strDistrict = address.getSubAdminArea();
                    if (strDistrict == null)
                        strDistrict = "";

                    // Commas go only between non-empty parts: street A, commune B and district C
                    // give "A, B, C", with the format's spaces added; street A alone gives "A".
                    if (!strStreet.equals("")
                            && (!strCommune.equals("") || !strDistrict.equals("")))
                        strStreet += ", ";

                    if (!strCommune.equals("") && !strDistrict.equals(""))
                        strCommune += ", ";

                    // The trim removes the spaces that empty parts leave at either end.
                    strAddress = String.format("%1$s %2$s %3$s", strStreet, strCommune,
                            strDistrict).trim();

                } catch (Exception e) {
                }
            }

            return strAddress;
        }

        /**
         * Runs on the UI thread; the 2-second fallback check reads the addressStr stored here.
         */
        @Override
        protected void onPostExecute(String stringAddress) {

            addressStr = "";
            addressStr = stringAddress;

            LocationBookmarkEditableActivity.edt_street_number.setText(strStreetNumber);

            tv_address.setText(addressStr);
            LocationBookmarkEditableActivity.setAddress = addressStr;

            // tv_lb_address is written only for a new bookmark, so an edited bookmark's address
            // field is left as it is.
            if (addNewPlace.equals("")) {
                addNewPlace = (strStreetNumber + " " + addressStr).trim();
                if (selectedLocationBookmark == null)
                    LocationBookmarkEditableActivity.tv_lb_address.setText(addNewPlace);
            }

        }

        /**
         * A cancelled lookup leaves addressStr empty, so the fallback check treats it as no
         * address.
         */
        @Override
        protected void onCancelled() {
            addressStr = "";
            super.onCancelled();
        }
    }

    /**
     * Only one fallback task is tracked; starting a new one cancels the previous.
     */
    GetCurrentAddressTask getCurrentAddressTask = null;

    /**
     * Resolves a LatLng through GoogleAPI.getCurrent().GetAddress off the UI thread; a null result
     * changes nothing.
     */
    private class GetCurrentAddressTask extends AsyncTask<LatLng, Void, GoogleAPI.Address> {
        @Override
        protected GoogleAPI.Address doInBackground(LatLng... params) {
            return GoogleAPI.getCurrent().GetAddress(params[0].latitude, params[0].longitude);
        }

        @Override
        protected void onPostExecute(GoogleAPI.Address address) {

            if (address != null) {

                try {
                    strStreetNumber = address.StreetNumber.trim();
                    if (strStreetNumber == null)
                        strStreetNumber = "";
                   LocationBookmarkEditableActivity.edt_street_number.setText(strStreetNumber);

                    String strStreet = address.Street.trim();
                    if (strStreet == null)
                        strStreet = "";

                    String strCommune = address.Ward.trim();
                    if (strCommune == null)
                        strCommune = "";

                    String strDistrict = address.District.trim();
                    if (strDistrict == null)
                        strDistrict = "";

                    // Uses the same joining as the Geocoder path, but leaves the result untrimmed
                    // and never updates addressStr.
                    if (!strStreet.equals("")
                            && (!strCommune.equals("") || !strDistrict.equals("")))
                        strStreet += ", ";

                    if (!strCommune.equals("") && !strDistrict.equals(""))
                        strCommune += ", ";

                    String strAddress = String.format("%1$s %2$s %3$s", strStreet, strCommune,
                            strDistrict);

                    tv_address.setText(strAddress);
                    LocationBookmarkEditableActivity.setAddress = strAddress;

                    if (addNewPlace.equals("")) {
                        addNewPlace = (strStreetNumber + " " + strAddress).trim();
                        if (selectedLocationBookmark == null)
                            LocationBookmarkEditableActivity.tv_lb_address
                                    .setText(addNewPlace);
                    }

                } catch (Exception e) {
                }

            }
        }
    }

}
