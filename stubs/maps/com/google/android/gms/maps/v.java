// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// wraps a map click listener for GoogleMap.a.a(..) (obfuscated name).
package com.google.android.gms.maps;

public final class v {
    final GoogleMap.b listener;

    public v(final GoogleMap.b listener) {
        this.listener = listener;
    }
}
