// Stand-in for Google Play services (the maps part of the host program on the phone), not the real library.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A linear mapping around the camera target: the target is at (0,0) and one degree is
 * 256 * 2^zoom / 360 pixels, as on a map tile at that zoom.
 */
public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, camera.zoom) / 360;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = pixelsPerDegree();
        return new Point((int) Math.round((location.longitude - camera.target.longitude) * scale),
                (int) Math.round((camera.target.latitude - location.latitude) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = pixelsPerDegree();
        return new LatLng(camera.target.latitude - point.y / scale,
                camera.target.longitude + point.x / scale);
    }
}
