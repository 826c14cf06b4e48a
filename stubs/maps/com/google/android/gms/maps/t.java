// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// wraps a location button listener for GoogleMap.a.a(..) (obfuscated name).
package com.google.android.gms.maps;

public final class t {
    final GoogleMap.d listener;

    public t(final GoogleMap.d listener) {
        this.listener = listener;
    }
}
