/*
 * Holds the added shapes and the camera in plain fields and rewrites the fragment's text after
 * each change; unlike Google Maps, no code here ever calls the click listeners stored below.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Google Maps' GoogleMap (see MapFragment): keeps the circles, markers and lines added to it and the
 * camera position, and shows them as text in its MapFragment's view. Nothing is drawn or fetched.
 */
public class GoogleMap {

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapFragment fragment;
    private final List<Circle> circles = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> lines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    OnCircleClickListener circleClickListener;
    OnMarkerClickListener markerClickListener;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        circleClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        changed();
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    /**
     * This keeps the options object itself and returns nothing, so points added to it later count
     * at the next change; Google Maps returns a Polyline that no longer follows the options.
     */
    public void addPolyline(PolylineOptions options) {
        lines.add(options);
        changed();
    }

    /** Removes the circles, markers and lines. */
    public void clear() {
        circles.clear();
        markers.clear();
        lines.clear();
        changed();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            camera = new CameraPosition(update.target, update.zoom);
        } else {
            // Web Mercator at zoom z is 256 * 2^z pixels wide: the highest zoom at which the bounds fit.
            LatLngBounds b = update.bounds;
            double lngSpan = Math.max(b.northeast.longitude - b.southwest.longitude, 1e-9) / 360;
            double latSpan = Math.max(mercator(b.northeast.latitude) - mercator(b.southwest.latitude), 1e-9) / (2 * Math.PI);
            double zoom = Math.min(log2((update.width - 2.0 * update.padding) / 256 / lngSpan),
                    log2((update.height - 2.0 * update.padding) / 256 / latSpan));
            camera = new CameraPosition(b.getCenter(), (float) Math.max(0, Math.min(21, zoom)));
        }
        changed();
    }

    /** Moves at once; the move is then finished. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        callback.onFinish();
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    void changed() {
        if (fragment.text == null)
            return;
        int points = 0;
        for (PolylineOptions line : lines)
            points += line.getPoints().size();
        fragment.text.setText(String.format(Locale.US, "Map: %d circles, %d markers, %d lines of %d points; camera %.5f,%.5f zoom %.1f",
                circles.size(), markers.size(), lines.size(), points, camera.target.latitude, camera.target.longitude, camera.zoom));
    }
}
