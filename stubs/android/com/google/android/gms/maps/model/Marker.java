// Stand-in for Google Maps' Marker: a snapshot of the options it was added with, living in its
// map's marker list until removed. Equality is identity (equals is not overridden).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final List<Marker> mapMarkers;

    // Made by the GoogleMap stand-in, which passes its own marker list.
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.mapMarkers = mapMarkers;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
