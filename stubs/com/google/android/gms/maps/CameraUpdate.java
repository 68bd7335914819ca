package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google Maps (see MapFragment): where to put the camera, made by CameraUpdateFactory. */
public final class CameraUpdate {

    final LatLngBounds bounds;
    final int width, height, padding;
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding, LatLng target, float zoom) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.target = target;
        this.zoom = zoom;
    }
}
