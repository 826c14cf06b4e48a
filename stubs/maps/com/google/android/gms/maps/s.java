// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// wraps a marker label click listener for GoogleMap.a.a(..) (obfuscated name).
package com.google.android.gms.maps;

public final class s {
    final GoogleMap.a listener;

    public s(final GoogleMap.a listener) {
        this.listener = listener;
    }
}
