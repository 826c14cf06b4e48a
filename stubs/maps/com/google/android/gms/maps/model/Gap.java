// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a gap in a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap() {
    }
}
