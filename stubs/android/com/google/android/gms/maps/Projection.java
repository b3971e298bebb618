// Stand-in for Google Maps' Projection: a flat linear projection with a fixed number of pixels per
// degree, the camera target sitting at the centre of the map view (y grows southwards).
// toScreenLocation and fromScreenLocation are inverses of each other.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

    /**
     * Ignores zoom; the real projection is Mercator and zoom-dependent.
     */
    private static final double PIXELS_PER_DEGREE = 10000;

    private final LatLng target;
    private final int centreX;
    private final int centreY;

    Projection(LatLng target, int centreX, int centreY) {
        this.target = target;
        this.centreX = centreX;
        this.centreY = centreY;
    }

    public Point toScreenLocation(LatLng location) {
        int x = centreX + (int) Math.round((location.longitude - target.longitude) * PIXELS_PER_DEGREE);
        int y = centreY + (int) Math.round((target.latitude - location.latitude) * PIXELS_PER_DEGREE);
        return new Point(x, y);
    }

    public LatLng fromScreenLocation(Point point) {
        double longitude = target.longitude + (point.x - centreX) / PIXELS_PER_DEGREE;
        double latitude = target.latitude - (point.y - centreY) / PIXELS_PER_DEGREE;
        return new LatLng(latitude, longitude);
    }
}
