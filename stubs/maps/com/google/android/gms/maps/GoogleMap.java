// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// keeps the camera, the markers and polygons added and the listeners set, and calls those
// listeners for the clicks handed to its click* methods. a() and b() are the app's calls whose
// real names it does not show; they do nothing here.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polygon> polygons = new ArrayList<>();
    public CameraPosition camera;
    public boolean myLocationEnabled;
    public Location myLocation;
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnPolygonClickListener polygonClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap() {
    }

    public final void a() {
    }

    public final void b() {
    }

    /**
     * Only stores the flag; Google Maps throws a SecurityException without location permission.
     */
    public final void setMyLocationEnabled(final boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final Location getMyLocation() {
        return myLocation;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void moveCamera(final CameraUpdate update) {
        camera = update.position;
    }

    public final Polygon addPolygon(final PolygonOptions options) {
        final Polygon polygon = new Polygon(options.points);
        polygons.add(polygon);
        return polygon;
    }

    public final Marker addMarker(final MarkerOptions options) {
        final Marker marker = new Marker(markers, options.position, options.title, options.snippet, options.icon);
        markers.add(marker);
        return marker;
    }

    public final void setOnMyLocationButtonClickListener(final OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public final void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMapClickListener(final OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnPolygonClickListener(final OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    /** A tap on the map at a point. */
    public void clickMap(final LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** A tap on a marker; unless the listener consumes it, the marker shows its label. */
    public boolean clickMarker(final Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        // Google Maps, when the click is not consumed, also centres the camera on the marker; here
        // the camera stays put.
        marker.showInfoWindow();
        return false;
    }

    /** A tap on a marker's label. */
    public void clickInfoWindow(final Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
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
        // When the listener is missing or returns false, Google Maps moves the camera to the
        // user's location; here nothing happens.
        return myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }
}
