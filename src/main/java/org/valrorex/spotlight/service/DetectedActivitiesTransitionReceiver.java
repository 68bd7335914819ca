/*
 * Turns activity-recognition broadcasts into StudyEvent rows. onReceive extracts transition events
 * and probable activities from the intent, and both may be present at once. Each item goes to a
 * static handler that builds a comma-separated value, inserts it through TrackingService's
 * repository with the current wall-clock time, and shows a short toast.
 * DetectedActivitiesIntentService uses the same handlers, so both entry points write identical
 * rows.
 */
package org.valrorex.spotlight.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Date;

import org.valrorex.spotlight.R;
import org.valrorex.spotlight.model.StudyEvent;

/**
 * Receiver that captures activity recognition data from Google Services
 * Includes processing of the results into StudyEvents
 */
public class DetectedActivitiesTransitionReceiver extends BroadcastReceiver {
    private final static String TAG = "DABR";

    // Action fired when transitions are triggered.
    public final static String INTENT_ACTION = "org.valrorex.spotlight.ACTION_PROCESS_ACTIVITY_TRANSITIONS";

    /**
     * Lists the activity types handled by the string mapping below; UNKNOWN still maps to the
     * generic text in getActivityString.
     */
    static final int[] POSSIBLE_ACTIVITIES = {
            DetectedActivity.STILL,
            DetectedActivity.ON_FOOT,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.TILTING,
            DetectedActivity.UNKNOWN
    };


    @Override
    public void onReceive(final Context context, final Intent intent) {


        Log.d(TAG, "got activity: " + intent);

        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

            if (result != null) {


                for (ActivityTransitionEvent event : result.getTransitionEvents())
                    processTransitionResultEvent(context, event);

            }

        }

        if (ActivityRecognitionResult.hasResult(intent)) {

            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            for (DetectedActivity event : result.getProbableActivities())
                processActivityResultEvent(context, event);

        }
    }


    /**
     * Stores one "activity" row per probable activity, so a single result yields several rows. The
     * value is confidence, type number and label, for example confidence 80 for WALKING gives 80,
     * then WALKING's type number, then the walking string.
     */
    public static void processActivityResultEvent(final Context context, DetectedActivity event) {

        String val = event.getConfidence() + "," + event.getType() + "," + getActivityString(context, event.getType());

        // The stored time is when this handler ran, not when the activity was detected.
        StudyEvent detectedActivityEvent = new StudyEvent("activity", new Date().getTime(), val);

        TrackingService.getRepository(context).insert(detectedActivityEvent);

        Toast.makeText(context, "activity:" + val, Toast.LENGTH_SHORT).show();

    }

    public static void processTransitionResultEvent(final Context context, ActivityTransitionEvent event) {

        // The row mixes two clocks: its timestamp is wall-clock milliseconds from new Date(),
        // while the value ends with the event's elapsed real time in nanoseconds since boot, so
        // the two cannot be compared directly.
        String val = event.getActivityType() + "," + event.getTransitionType() + "," + event.getElapsedRealTimeNanos();

        StudyEvent detectedTransitionEvent = new StudyEvent("transition", new Date().getTime(), val);

        TrackingService.getRepository(context).insert(detectedTransitionEvent);

        Toast.makeText(context, "transition:" + val, Toast.LENGTH_SHORT).show();

    }

    /**
     * Gets a string describing a detected activity type.
     */
    static String getActivityString(Context context, int detectedActivityType) {
        Resources resources = context.getResources();
        // Each listed case returns its own string resource read through the context's Resources,
        // so labels follow the device's current locale.
        switch (detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return resources.getString(R.string.on_bicycle);
            case DetectedActivity.ON_FOOT:
                return resources.getString(R.string.on_foot);
            case DetectedActivity.RUNNING:
                return resources.getString(R.string.running);
            case DetectedActivity.IN_VEHICLE:
                return resources.getString(R.string.in_vehicle);
            case DetectedActivity.STILL:
                return resources.getString(R.string.still);
            case DetectedActivity.TILTING:
                return resources.getString(R.string.tilting);
            case DetectedActivity.WALKING:
                return resources.getString(R.string.walking);
            default:
                // Unlisted types, including UNKNOWN, fall here; the type number is
                // passed as a format argument to the string.
                return resources.getString(R.string.unidentifiable_activity, detectedActivityType);
        }
    }


}
