// Stand-in for Google Play services (the maps part of the host program on the phone), not the real library.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    float width = 10f;
    int color = 0xff000000;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
