// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// one element of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
