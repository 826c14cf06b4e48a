// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public String title;
    public String snippet;
    public BitmapDescriptor icon;
    public LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(final LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(final String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(final String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(final BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
