// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a dot in a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
    }
}
