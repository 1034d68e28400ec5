// Stand-in for Google Play services (the maps part of the host program on the phone), not the real library.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a GoogleMap; remove() takes it off the map's list of polylines. */
public final class Polyline {
    private final List<Polyline> map;
    private List<LatLng> points = new ArrayList<LatLng>();
    private final float width;
    private final int color;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.width = options.width;
        this.color = options.color;
    }

    /** A copy: the caller may change it and pass it back to setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        map.remove(this);
    }
}
