// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a polygon on the map. a() is the app's call whose real name it does not show; it does nothing here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    public final List<LatLng> points;
    public boolean clickable;
    public Object tag;
    public List<PatternItem> strokePattern;
    public int strokeColor;
    public int fillColor;

    public Polygon(final List<LatLng> points) {
        this.points = points;
    }

    public final void setStrokePattern(final List<PatternItem> pattern) {
        strokePattern = pattern;
    }

    public final void a() {
    }

    public final void setStrokeColor(final int color) {
        strokeColor = color;
    }

    public final void setFillColor(final int color) {
        fillColor = color;
    }

    public final void setClickable(final boolean clickable) {
        this.clickable = clickable;
    }

    public final void setTag(final Object tag) {
        this.tag = tag;
    }

    public final Object getTag() {
        return tag;
    }
}
