// Stand-in for Google Play services (the maps part of the host program on the phone), not the real library.
package com.google.android.gms.maps.model;

/** An icon for a marker; this stand-in keeps only the drawable resource id. */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
