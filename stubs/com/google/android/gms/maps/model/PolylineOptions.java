package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Maps (see com.google.android.gms.maps.MapFragment): a line through points, to add to the map. */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    /**
     * Starts at 0 (transparent), unlike Google Maps, whose default is opaque black.
     */
    private int color;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
