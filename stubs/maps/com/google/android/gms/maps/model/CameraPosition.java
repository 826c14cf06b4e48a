// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a camera target and zoom.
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
        private LatLng target;
        private float zoom;

        Builder() {
        }

        public Builder target(final LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(final float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
