// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a camera move, as GoogleMap.moveCamera applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    public final CameraPosition position;

    CameraUpdate(final CameraPosition position) {
        this.position = position;
    }
}
