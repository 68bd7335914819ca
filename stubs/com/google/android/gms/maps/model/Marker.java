package com.google.android.gms.maps.model;

/** Stand-in for Google Maps (see com.google.android.gms.maps.MapFragment): a marker on the map. */
public final class Marker {

    private final MarkerOptions options;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
