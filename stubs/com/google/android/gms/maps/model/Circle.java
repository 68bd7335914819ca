/*
 * Keeps a circle's options and tag; unlike Google Maps, the clickable flag is stored but never
 * read.
 */
package com.google.android.gms.maps.model;

/** Stand-in for Google Maps (see com.google.android.gms.maps.MapFragment): a circle on the map. */
public final class Circle {

    private final CircleOptions options;
    private Object tag;
    private boolean clickable;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
