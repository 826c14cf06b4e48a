// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// makes the default marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(0F);
    }

    public static BitmapDescriptor defaultMarker(final float hue) {
        return new BitmapDescriptor(hue);
    }
}
