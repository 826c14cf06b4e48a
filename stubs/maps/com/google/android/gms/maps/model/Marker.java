// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a marker on the map. Obfuscated names: a.a() removes it, a() returns its point, b() shows its label.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import java.util.List;

public final class Marker {
    public final Delegate a = new Delegate();
    public final String title;
    public final String snippet;
    public final BitmapDescriptor icon;
    public boolean labelShown;
    private final List<Marker> mapMarkers;
    private final LatLng position;

    public Marker(final List<Marker> mapMarkers, final LatLng position, final String title, final String snippet, final BitmapDescriptor icon) {
        this.mapMarkers = mapMarkers;
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
    }

    public final LatLng a() {
        return position;
    }

    public final void b() {
        labelShown = true;
    }

    public final class Delegate {
        Delegate() {
        }

        public final void a() throws RemoteException {
            mapMarkers.remove(Marker.this);
        }
    }
}
