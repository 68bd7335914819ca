package com.google.android.gms.maps.model;

/** Stand-in for Google Maps (see com.google.android.gms.maps.MapFragment): a circle to add to the map. */
public final class CircleOptions {

    LatLng center;
    double radius;
    int strokeColor, fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
