// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// keeps the camera, the markers and polygons added and the listeners set, and calls those
// listeners for the clicks handed to its click* methods. Obfuscated names are the ones the app calls.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public final Delegate a = new Delegate();
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polygon> polygons = new ArrayList<>();
    public CameraPosition camera;
    public boolean myLocationEnabled;
    public Location myLocation;
    private final UiSettings uiSettings = new UiSettings();
    private c_2 markerClickListener;
    private a infoWindowClickListener;
    private d myLocationButtonClickListener;
    private OnPolygonClickListener polygonClickListener;
    private b mapClickListener;

    GoogleMap() {
    }

    public final void a() {
    }

    public final void b() {
    }

    public final void c() {
        myLocationEnabled = true;
    }

    public final Location d() {
        return myLocation;
    }

    public final UiSettings e() {
        return uiSettings;
    }

    public final void a(final CameraUpdate update) {
        camera = update.position;
    }

    public final Polygon addPolygon(final PolygonOptions options) {
        final Polygon polygon = new Polygon(options.points);
        polygons.add(polygon);
        return polygon;
    }

    public final Marker addMarker(final MarkerOptions options) {
        final Marker marker = new Marker(markers, options.position, options.a_4, options.b_3, options.c);
        markers.add(marker);
        return marker;
    }

    /** A tap on the map at a point. */
    public void clickMap(final LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.a(point);
        }
    }

    /** A tap on a marker; unless the listener consumes it, the marker shows its label. */
    public boolean clickMarker(final Marker marker) {
        if (markerClickListener != null && markerClickListener.a()) {
            return true;
        }
        marker.b();
        return false;
    }

    /** A tap on a marker's label. */
    public void clickInfoWindow(final Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.a(marker);
        }
    }

    /** A tap on a polygon; only clickable polygons report it. */
    public void clickPolygon(final Polygon polygon) {
        if (polygonClickListener != null && polygon.clickable) {
            polygonClickListener.onPolygonClick(polygon);
        }
    }

    /** A tap on the my-location button; returns whether the listener consumed it. */
    public boolean clickMyLocationButton() {
        return myLocationButtonClickListener != null && myLocationButtonClickListener.a();
    }

    public final class Delegate {
        Delegate() {
        }

        public final void a(final t wrapper) throws RemoteException {
            myLocationButtonClickListener = wrapper.listener;
        }

        public final void a(final r wrapper) throws RemoteException {
            markerClickListener = wrapper.listener;
        }

        public final void a(final v wrapper) throws RemoteException {
            mapClickListener = wrapper.listener;
        }

        public final void a(final s wrapper) throws RemoteException {
            infoWindowClickListener = wrapper.listener;
        }

        public final void a(final u wrapper) throws RemoteException {
            polygonClickListener = wrapper.listener;
        }
    }

    public interface a {
        void a(Marker marker);
    }

    public interface b {
        void a(LatLng latLng);
    }

    public interface c_2 {
        boolean a();
    }

    public interface d {
        boolean a();
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }
}
