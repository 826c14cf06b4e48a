// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a marker on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    public final String title;
    public final String snippet;
    public final BitmapDescriptor icon;
    public boolean labelShown;
    private final List<Marker> mapMarkers;
    private final LatLng position;

    public Marker(final List<Marker> mapMarkers, final LatLng position, final String title, final String snippet, final BitmapDescriptor icon) {
        this.mapMarkers = mapMarkers;
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
    }

    public final LatLng getPosition() {
        return position;
    }

    public final void showInfoWindow() {
        labelShown = true;
    }

    public final void remove() {
        mapMarkers.remove(this);
    }
}
