// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// builds the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Works before any map exists here, unlike Google Maps, whose factory throws until it is
     * initialised.
     */
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(position);
    }
}
