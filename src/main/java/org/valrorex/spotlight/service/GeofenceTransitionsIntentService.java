package org.valrorex.spotlight.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.valrorex.spotlight.sensors.FusedLocationMonitor;

/**
 * Listens for geofence transition changes.This Service is triggered by  Location Services
 * when it detects a geofence transition.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeoF";

    public final static String GEOKEY_WORK = "work";
    public final static String GEOKEY_HOME = "home";

    public static final String GEOFENCE_UNKNOWN = "geof-unknown";
    public static final String GEOFENCE_ENTER = "geof-entered";
    public static final String GEOFENCE_EXIT = "geof-exit";



    /**
     * Calls the super IntentService(String) constructor with the name for a worker thread.
     */
    public GeofenceTransitionsIntentService(String name) {
        super(name);
    }

    public GeofenceTransitionsIntentService() {
        super("Geofence Intent Service");
    }

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services. This Intent is provided to Location
     *               Services (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Error events are logged and dropped, so the home and work state is left untouched.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "geof error: " + geofencingEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Logs one event for the whole transition, listing every fence ID, for example
            // "geof-entered: home, work".
            TrackingService.logEvent(this, "geo_fence",
                    getGeofenceTransitionDetails(geofenceTransition, triggeringGeofences));

            // The state lives in static fields on FusedLocationMonitor, so it is lost if the
            // process dies. A commute is counted only when the matching exit happened in the same
            // process.
            for (Geofence fence : triggeringGeofences) {

                if (fence.getRequestId().equals(GEOKEY_HOME)) {
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        FusedLocationMonitor.timeExitHome = new Date();
                        FusedLocationMonitor.atHome = false;
                    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                        FusedLocationMonitor.atHome = true;

                        //if last exit was from work, that means this is a commute
                        if (FusedLocationMonitor.timeExitWork != null) {
                            // Exit from work followed by entering home counts as a commute; the
                            // exit time is cleared so the same exit is not counted twice.
                            addCommute(getApplicationContext(), FusedLocationMonitor.timeExitWork, new Date());
                            FusedLocationMonitor.timeExitWork = null;

                        }

                    }
                } else if (fence.getRequestId().equals(GEOKEY_WORK)) {
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                        //if last exit was from home, that means this is a commute
                        if (FusedLocationMonitor.timeExitHome != null) {
                            // Exit from home followed by entering work counts as a commute. The
                            // value is logged in milliseconds; for example, leaving at 8:00 and
                            // arriving at 8:45 gives 2700000.
                            addCommute(getApplicationContext(), FusedLocationMonitor.timeExitHome, new Date());
                            FusedLocationMonitor.timeExitHome = null;
                        }

                        FusedLocationMonitor.atWork = true;
                    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        FusedLocationMonitor.atWork = false;

                        FusedLocationMonitor.timeExitWork = new Date();
                    }
                }
            }
        } else {
            // Log the error.
            Log.e(TAG, "Invalid transition: " +
                    geofenceTransition);
        }
    }

    /**
     * Logs the duration in milliseconds and skips it if either time is missing.
     */
    private void addCommute(Context context, Date commuteStart, Date commuteEnd ) {

        if (commuteStart != null && commuteEnd != null)
        {
            TrackingService.logEvent(context, "commute", ""+(commuteEnd.getTime()-commuteStart.getTime()));
        }
    }


    /**
     * Gets transition details and returns them as a formatted string.
     */
    private String getGeofenceTransitionDetails(
            int geofenceTransition,
            List<Geofence> triggeringGeofences) {

        String geofenceTransitionString = getTransitionString(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeringGeofencesIdsString;
    }

    /**
     * Maps geofence transition types to their human-readable equivalents.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return GEOFENCE_ENTER;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return GEOFENCE_EXIT;
            default:
                return GEOFENCE_UNKNOWN;
        }
    }
}
