// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// wraps a polygon click listener for GoogleMap.a.a(..) (obfuscated name).
package com.google.android.gms.maps;

public final class u {
    final GoogleMap.OnPolygonClickListener listener;

    public u(final GoogleMap.OnPolygonClickListener listener) {
        this.listener = listener;
    }
}
