/*
 * Runs on the IntentService worker thread for each activity-recognition intent. Every transition
 * event and every probable activity in the intent goes to the static handlers of
 * DetectedActivitiesTransitionReceiver, so rows from this service and from that receiver are
 * stored and shown the same way. One intent may carry both kinds of result, and both are handled.
 */
package org.valrorex.spotlight.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Service that captures activity recognition data from Google Services
 * and hands each result to DetectedActivitiesTransitionReceiver for processing
 */
public class DetectedActivitiesIntentService extends IntentService {

    private static final String TAG = "DAIS";

    public DetectedActivitiesIntentService(String name) {
        super(name);
    }

    /**
     * The system creates the service through this no-argument constructor.
     */
    public DetectedActivitiesIntentService() {
        super("DetectedActivitiesIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {

        Log.d(TAG, "got activity: " + intent);

        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

            if (result != null) {


                for (ActivityTransitionEvent event : result.getTransitionEvents())
                    DetectedActivitiesTransitionReceiver.processTransitionResultEvent(this, event);

            }

        }

        if (ActivityRecognitionResult.hasResult(intent)) {

            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            for (DetectedActivity event : result.getProbableActivities())
                DetectedActivitiesTransitionReceiver.processActivityResultEvent(this, event);

        }
    }


}
