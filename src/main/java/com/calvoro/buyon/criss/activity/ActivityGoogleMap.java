/*
 * Shows a Google Map in one of several modes chosen from intent extras. A list of points under
 * "102" centres on the first point and drops a default marker on each. If there is no list and no
 * single location under "108", order markers are built from the JSON under "113", coloured by time
 * slot when "114" is set. Otherwise the map centres on "108". In both non-list modes, "101" turns
 * on location picking: a tap places a marker, and a tap on its info window returns "lat,lng" as
 * the result, first checked against the city names in "116" through the lookup URL prefix in "115"
 * when that list is non-empty. Every mode ends by drawing the polygon from "109".
 */
package com.calvoro.buyon.criss.activity;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.util.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class ActivityGoogleMap extends FragmentActivity implements OnMapReadyCallback {
    private Location lastLocation;
    GoogleMap map;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google);

        if (G.appConfig.secureScreen) {
            Utils.setSecureFlag(this);
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    /**
     * Jumps the camera without animation to the given point and integer zoom. Each call installs
     * the my-location button listener again and turns the my-location layer on again.
     */
    final void moveCamera(final double latitude, final double longitude, final int zoom) {
        map.b();
        map.getUiSettings().a(false);
        CameraPosition.Builder builder = CameraPosition.builder();
        builder.target(new LatLng(latitude, longitude));
        builder.zoom(zoom);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
        // Centres on the current fix at zoom 20. Before any fix, getMyLocation is null, and the
        // NullPointerException leads to a return of false, which leaves the button's default
        // action to the map.
        GoogleMap.OnMyLocationButtonClickListener myLocationListener = new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                try {
                    CameraPosition.Builder position = CameraPosition.builder();
                    position.target(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()));
                    position.zoom(20.0F);
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(position.build()));
                } catch (final NullPointerException e) {
                    Log.getStackTraceString(e);
                    return false;
                }
                return true;
            }
        };
        map.setOnMyLocationButtonClickListener(myLocationListener);
        // setMyLocationEnabled throws SecurityException without location permission; catching it
        // keeps the camera move above in effect. The getMyLocation result is discarded.
        try {
            map.setMyLocationEnabled(true);
            map.getMyLocation();
        } catch (final SecurityException e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Expects a JSON array of [lat, lng] pairs. For example, [[35.7,51.4],[35.8,51.5],[35.7,51.6]]
     * gives a triangle. Any parse or map error is caught, and then no styled polygon is added.
     */
    private void drawPolygon(final String black_list) {
        try {
            final JSONArray jsonArray = new JSONArray(black_list);
            final PolygonOptions polygonOpt = new PolygonOptions();
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONArray lLatng = jsonArray.getJSONArray(i);
                polygonOpt.add(new LatLng(lLatng.getDouble(0), lLatng.getDouble(1)));
            }
            map.a();
            final Polygon polygon1 = map.addPolygon(polygonOpt);
            Dot dot = new Dot();
            Dash dash = new Dash();
            List<PatternItem> patternItem1 = Arrays.asList(new PatternItem[]{new Gap(), dash});
            List<PatternItem> patternItem2 = Arrays.asList(new PatternItem[]{dot, dot, dot, dot});
            // The stroke repeats a gap and then a dash.
            polygon1.setStrokePattern(patternItem1);
            polygon1.a();
            // The colours are #AARRGGBB. Alpha 0x75 (117 of 255, about 46%) makes the outline half
            // see-through, and 0x15 (21 of 255, about 8%) gives a faint fill of the same hue.
            polygon1.setStrokeColor(Color.parseColor("#756833c3"));
            polygon1.setFillColor(Color.parseColor("#156833c3"));
        } catch (final Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Adds one default-icon marker per point in list order, then sets a single click listener for
     * every marker on the map.
     */
    private void addMarkers(final ArrayList<LatLng> arrayList) {
        for (final LatLng latLng : arrayList) {
            final BitmapDescriptor img = BitmapDescriptorFactory.defaultMarker();
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(img);
            map.addMarker(markerOptions.position(new LatLng(latLng.latitude, latLng.longitude)));
        }
        GoogleMap.OnMarkerClickListener clickListener = new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                G.showToast("¯\\_(ツ)_/¯");
                // Returning false lets the map run its default marker-click behaviour after the
                // toast.
                return false;
            }
        };
        map.setOnMarkerClickListener(clickListener);
    }

    @Override
    public final void onMapReady(final GoogleMap googleMap) {
        // Stored first because moveCamera, addMarkers and drawPolygon all read this field.
        map = googleMap;
        boolean pickLocation;
        ArrayList<LatLng> latLngs;
        LatLng latLng;
        String polygonJson;
        // Without extras, picking is off, there are no points and the polygon text is "[]", so the
        // map falls through to order mode with an empty order list.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pickLocation = bundle.getBoolean("101");
            latLngs = bundle.getParcelableArrayList("102");
            latLng = bundle.getParcelable("108");
            polygonJson = bundle.getString("109");
        } else {
            pickLocation = false;
            latLngs = null;
            latLng = null;
            polygonJson = "[]";
        }
        if (latLngs == null) {
            if (latLng == null) {
                try {
                    boolean isSameType = bundle != null && bundle.getBoolean("114");
                    // Each entry of "113" is an array: index 0 is the title, index 1 a "lat,lng"
                    // string, indexes 2 and 3 are joined for the snippet, and index 3 is also the
                    // time-slot key. For example, ["A12","35.70,51.40","Sat","10-11"] gives a
                    // marker at 35.70, 51.40.
                    final JSONArray points = new JSONArray(bundle != null ? bundle.getString("113") : "[]");
                    // The count is shown before any marker is placed, in Persian digits.
                    G.showToast(getString(R.string.orders_count) + ": " + Utils.intToPersianDigits(points.length()));
                    points.toString();
                    for (int i = 0; i < points.length(); ++i) {
                        final JSONArray point = points.getJSONArray(i);
                        LatLng latLng1 = new LatLng(Double.parseDouble(point.getString(1).split(",")[0]), Double.parseDouble(point.getString(1).split(",")[1]));
                        MarkerOptions marker = new MarkerOptions();
                        // The U+200E left-to-right mark keeps Persian-digit text from being
                        // reordered in the info window.
                        marker.title("\u200e" + Utils.toPersianDigits(point.getString(0)));
                        marker.snippet("\u200e" + Utils.toPersianDigits(point.getString(2) + " " + point.getString(3)));
                        // marker hue per time slot
                        Map<String, Float> isSameTypeMap = new HashMap<String, Float>() {{
                            put("08-09", 0F);
                            put("09-10", 32F);
                            put("10-11", 64F);
                            put("11-12", 96F);
                            put("12-13", 128F);
                            put("13-14", 160F);
                            put("17-18", 192F);
                            put("18-19", 224F);
                            put("19-20", 256F);
                            put("20-21", 288F);
                            put("21-22", 320F);
                            put("22-23", 352F);
                        }};

                        // A hue is used only when "114" is true and index 3 is a key in the map;
                        // "10-11" gives 64, while an unlisted slot such as "14-15" or a false flag
                        // gets the default marker.
                        marker.icon(isSameType && isSameTypeMap.containsKey(point.getString(3)) ? BitmapDescriptorFactory.defaultMarker((Float) isSameTypeMap.get(point.getString(3)))
                                : BitmapDescriptorFactory.defaultMarker());
                        // The map keeps only one info window open, so after the loop the last
                        // marker's window is the one showing.
                        map.addMarker(marker.position(latLng1)).showInfoWindow();
                    }
                    // Centres at zoom 20 on the first order. With an empty array, getJSONArray(0)
                    // throws JSONException, which is caught, and the camera is not moved.
                    moveCamera(Double.parseDouble(points.getJSONArray(0).getString(1).split(",")[0]),
                            Double.parseDouble(points.getJSONArray(0).getString(1).split(",")[1]), 20);
                } catch (final JSONException e) {
                    Log.getStackTraceString(e);
                }
            } else {
                // A single location under "108" is centred at zoom 18 with no marker.
                moveCamera(latLng.latitude, latLng.longitude, 18);
            }
            // Re-posts itself every second while lastLocation is null. Once it is set, it
            // recentres at zoom 18 and stops. It also stops once the screen is destroyed.
            G.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) return;
                    if (lastLocation == null) {
                        G.mainHandler.postDelayed(this, 1000);
                    } else {
                        moveCamera(lastLocation.getLatitude(), lastLocation.getLongitude(), 18);
                    }
                }
            });
            // Picking is set up only in the two non-list modes; list mode never reads "101".
            if (pickLocation) {
                GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
                    // Holds the current pick marker so each tap removes the old one; at most one
                    // pick marker exists at a time.
                    Marker marker;

                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (marker != null) {
                            marker.remove();
                        }
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.title("\u200e\u0645\u06a9\u0627\u0646 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0634\u0645\u0627 \u0627\u06cc\u0646\u062c\u0627\u0633\u062a \u061f");
                        markerOptions.snippet("\u200e\u0628\u0631\u0627\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0622\u0646 \u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f");
                        // Hue 0 keeps the pick marker apart from the default-hue markers.
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0F));
                        marker = map.addMarker(markerOptions.position(latLng));
                        marker.showInfoWindow();
                    }
                };
                map.setOnMapClickListener(mapClickListener);
                // Applies to the info window of any marker on the map, order markers included, and
                // returns that marker's position.
                GoogleMap.OnInfoWindowClickListener markerListener = new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        final double lat = marker.getPosition().latitude;
                        final double lng = marker.getPosition().longitude;
                        // With a non-empty city list, the position is checked before it is
                        // returned. The lookup URL is the "115" prefix followed by "lat,lng", for
                        // example prefix + "35.7,51.4". The reply's plus_code.compound_code must
                        // contain one of the city names, compared case-insensitively.
                        if (getIntent().getExtras().getStringArray("116").length > 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final String response = Jsoup.connect(getIntent().getExtras().getString("115") + lat + "," + lng)
                                                .ignoreContentType(true).post().body().text();
                                        final String address = new JSONObject(response).getJSONObject("plus_code").getString("compound_code");
                                        G.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean has = false;
                                                for (final String city : getIntent().getExtras().getStringArray("116")) {
                                                    if (address.toLowerCase().contains(city.toLowerCase())) {
                                                        Intent intent = new Intent();
                                                        intent.putExtra("102", lat + "," + lng);
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                        has = true;
                                                        break;
                                                    }
                                                }
                                                // If no city matches, the user is warned and the
                                                // camera goes back to "108" at zoom 13, so "108"
                                                // must be present in this case.
                                                if (!has) {
                                                    G.showLongToast(R.string.wrong_location);
                                                    final LatLng mark = getIntent().getExtras().getParcelable("108");
                                                    moveCamera(mark.latitude, mark.longitude, 13);
                                                }
                                            }
                                        });
                                    } catch (final Exception e) {
                                        // A failed request or missing JSON field only shows an
                                        // error; the screen stays open and the marker can be
                                        // tapped again.
                                        G.showShortToast(R.string.connection_error);
                                        Log.getStackTraceString(e);
                                    }
                                }
                            }).start();
                        } else {
                            // With an empty city list, the position is returned at once in the
                            // same "lat,lng" form.
                            Intent intent = new Intent();
                            intent.putExtra("102", lat + "," + lng);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                };
                map.setOnInfoWindowClickListener(markerListener);
            }
        } else {
            // List mode centres at zoom 20 on the first point, so the list must be non-empty.
            moveCamera(latLngs.get(0).latitude, latLngs.get(0).longitude, 20);
            addMarkers(latLngs);
        }

        // Runs in every mode after markers and camera are set up.
        drawPolygon(polygonJson);
    }
}
