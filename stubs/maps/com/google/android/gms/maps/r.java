// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// wraps a marker click listener for GoogleMap.a.a(..) (obfuscated name).
package com.google.android.gms.maps;

public final class r {
    final GoogleMap.c_2 listener;

    public r(final GoogleMap.c_2 listener) {
        this.listener = listener;
    }
}
