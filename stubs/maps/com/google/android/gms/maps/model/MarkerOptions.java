// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a marker to add; a_4, b_3 and c are the obfuscated title, snippet and icon.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public String a_4;
    public String b_3;
    public BitmapDescriptor c;
    public LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(final LatLng position) {
        this.position = position;
        return this;
    }
}
