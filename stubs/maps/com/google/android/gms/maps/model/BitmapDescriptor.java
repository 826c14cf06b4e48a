// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a marker icon, here the default pin in a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(final float hue) {
        this.hue = hue;
    }
}
