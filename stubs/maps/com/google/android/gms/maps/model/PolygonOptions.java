// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// the points of a polygon to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    public final List<LatLng> points = new ArrayList<>();

    public PolygonOptions() {
    }

    public PolygonOptions add(final LatLng point) {
        points.add(point);
        return this;
    }
}
