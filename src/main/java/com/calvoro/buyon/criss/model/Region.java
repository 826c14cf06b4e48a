/*
 * Named region with a code, child regions and polygon JSON that defaults to an empty array.
 * Location and labels stay null until set, and toString returns the name.
 */
package com.calvoro.buyon.criss.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class Region {
    public String name = "";
    public String code = "";

    @Override
    public final String toString() {
        return name;
    }

    public ArrayList<Region> children = new ArrayList<>();

    public String polygonJson = "[]";

    public LatLng location;

    public String[] labels;

}
