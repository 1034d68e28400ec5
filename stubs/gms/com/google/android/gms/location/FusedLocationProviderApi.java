// Stand-in for Google Play services (the fused location part of the host program on the phone), not the real library.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Hands on to the phone's android.location.LocationManager: fixes of its GPS and network
 * providers reach the app's listener on the main looper, no faster than the request's fastest
 * interval. The updates stop when the client disconnects.
 */
public final class FusedLocationProviderApi {
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last GPS fix, else the last network fix, else null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager lm = locationManager(client);
        final android.location.LocationListener adapter = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        for (String provider : PROVIDERS) {
            if (lm.getAllProviders().contains(provider)) {
                lm.requestLocationUpdates(provider, request.fastestInterval, 0, adapter, Looper.getMainLooper());
            }
        }
        client.addOnDisconnect(new Runnable() {
            @Override
            public void run() {
                lm.removeUpdates(adapter);
            }
        });
    }
}
