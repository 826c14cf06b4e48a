// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// the callback SupportMapFragment.getMapAsync hands its map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
