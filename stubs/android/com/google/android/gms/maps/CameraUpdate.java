// Stand-in for Google Maps' CameraUpdate: holds either a target position or bounds with padding;
// for bounds the camera goes to their centre (the padding is kept but there is no zoom to fit).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    LatLng target() {
        return bounds != null ? bounds.getCenter() : target;
    }
}
