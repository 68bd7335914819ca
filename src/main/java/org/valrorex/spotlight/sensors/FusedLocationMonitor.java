package org.valrorex.spotlight.sensors;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.Date;

import org.valrorex.spotlight.service.TrackingService;

/**
 * Location monitor: logs each location fix as "geo_logging" "lat,lon,accuracy". Also holds the home and
 * work state that the geofence transitions set.
 */
public class FusedLocationMonitor implements LocationListener {

    /**
     * Static, so every monitor shares this state and it lasts only as long as the process.
     */
    public static boolean atHome = false;
    public static boolean atWork = false;
    public static Date timeExitHome = null;
    public static Date timeExitWork = null;

    /**
     * A fix is reported no more than once every 60 s and only after a move of at least 10 m.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private TrackingService mContext;

    private LocationManager locationMgr;

    /**
     * Asks for location updates as soon as it is constructed. Without the location permission nothing is
     * asked for and no location is ever logged.
     */
    public FusedLocationMonitor(TrackingService context) {

        mContext = context;
        locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            // Updates arrive on the calling thread's looper, so construct this on a thread that
            // has one, such as the service's main thread.
            locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
        } catch (SecurityException e) {
            Log.w("Location", "Warning: no location permission", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // e.g. "51.5,-0.12,8.0": latitude and longitude in degrees, accuracy in metres.
        mContext.logEvent("geo_logging", location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy());
    }

    public void stop(Context context) {
        locationMgr.removeUpdates(this);
    }
}
