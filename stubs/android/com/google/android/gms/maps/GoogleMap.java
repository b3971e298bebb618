// Stand-in for Google Maps' GoogleMap: keeps a list of markers and a camera target in memory;
// nothing is drawn. Camera moves are applied at once (no animation, no zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private LatLng cameraTarget = new LatLng(0, 0);

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Bounds are taken even before the view is laid out, unlike Google Maps, which throws
     * IllegalStateException then.
     */
    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target();
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target();
    }

    public Projection getProjection() {
        return new Projection(cameraTarget, view.getWidth() / 2, view.getHeight() / 2);
    }

    // for tests: what a user would see
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    // for tests: what a user would tap; returns the listener's answer, false when none is set
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
