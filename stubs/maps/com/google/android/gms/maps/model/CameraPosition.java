// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a camera target and zoom; Builder's a and b are the obfuscated target and zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    CameraPosition(final LatLng target, final float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public LatLng a;
        public float b;

        Builder() {
        }

        public CameraPosition build() {
            return new CameraPosition(a, b);
        }
    }
}
