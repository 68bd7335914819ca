package com.google.android.gms.maps.model;

/** Stand-in for Google Maps (see com.google.android.gms.maps.MapFragment): the camera's centre and zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
