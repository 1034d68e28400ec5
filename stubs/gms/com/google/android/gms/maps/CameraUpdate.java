// Stand-in for Google Play services (the maps part of the host program on the phone), not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera move, made by CameraUpdateFactory. A null target or NaN zoom/bearing keeps the current value. */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float bearing;

    CameraUpdate(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(target != null ? target : current.target,
                Float.isNaN(zoom) ? current.zoom : zoom,
                Float.isNaN(bearing) ? current.bearing : bearing);
    }
}
