package org.valrorex.spotlight.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.valrorex.spotlight.R;
import org.valrorex.spotlight.SpotlightApp;
import org.valrorex.spotlight.model.StudyEvent;
import org.valrorex.spotlight.model.StudyListing;
import org.valrorex.spotlight.model.StudyRepository;
import org.valrorex.spotlight.security.PreferencesSettings;
import org.valrorex.spotlight.sensors.FusedLocationMonitor;
import org.valrorex.spotlight.sensors.SoundMonitor;
import org.valrorex.spotlight.sensors.StepCountMonitor;
import org.valrorex.spotlight.sensors.TimeTrackingMonitor;

/**
 * Foreground service that runs the started studies: it starts the monitors that their StudyListing flags ask
 * for, stops them when no running study needs them, and logs what they report as StudyEvents.
 */
public class TrackingService extends Service {

    private static final String TAG = "TrackingService";
    private static final String CHANNEL_ID = "tracking";
    private static final int NOTIFICATION_ID = 1;
    private static final long ACTIVITY_INTERVAL_MS = 60 * 1000;
    private static final long APPS_INTERVAL_MS = 30 * 1000;

    // The running studies by id.
    private final HashMap<String, StudyListing> mStudies = new HashMap<>();

    private StepCountMonitor mStepMonitor;
    private TimeTrackingMonitor mTimeMonitor;
    private FusedLocationMonitor mLocationMonitor;

    /**
     * The app polling runs on the main thread through this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mAppsPoll;
    // The app in the foreground as the usage events since the polling started tell it, and the time of the last one.
    private String mForegroundApp;
    /**
     * Start of the next usage query, in epoch milliseconds.
     */
    private long mLastAppEvent;

    /**
     * A new repository on each call; all of them share the one database.
     */
    public static StudyRepository getRepository(Context context) {
        return new StudyRepository(context.getApplicationContext());
    }

    public static void logEvent(Context context, String key, String value) {
        // The time is taken when the event is logged, not when the reading was made; the row is
        // written later on the database thread.
        getRepository(context).insert(new StudyEvent(key, new Date().getTime(), value));
    }

    public void logEvent(String key, String value) {
        logEvent(this, key, value);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start is a foreground start, so the notification goes up first. An intent without an action (the
     * wake-up alarm, or a restart by the system) starts the enabled studies.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());

        String action = intent == null ? null : intent.getAction();
        String studyId = intent == null ? null : intent.getStringExtra("studyid");

        // An unknown action changes no study and goes straight on to the update below.
        if (action == null || action.equals("startenabledstudies")) {
            startEnabledStudies();
        } else if (action.equals("starttrack")) {
            if (studyId != null) {
                // An id the app does not know is ignored.
                StudyListing study = ((SpotlightApp) getApplication()).getStudy(studyId);
                if (study != null)
                    mStudies.put(studyId, study);
            } else {
                startEnabledStudies();
            }
        } else if (action.equals("stoptrack")) {
            // Without an id every study stops, and so does the service below.
            if (studyId != null)
                mStudies.remove(studyId);
            else
                mStudies.clear();
        } else if (action.equals("updateprefs")) {
            // Cleared first so that studies disabled in the preferences drop out; only the enabled
            // ones are put back.
            mStudies.clear();
            startEnabledStudies();
        } else if (action.equals("environ.snapshot")) {
            takeEnvironmentSnapshot();
        } else if (action.equals("isInsightTime")) {
            // The daily insight alarm: the day's report goes out.
            WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(UploadWorker.class));
        }

        // Runs after every command, so the monitors always follow the current set of studies.
        updateTracking();

        // The flag is false exactly when the service stops itself below.
        PreferencesSettings.setPrefBool(this, "serviceRunning", !mStudies.isEmpty());
        if (mStudies.isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        // A restart by the system delivers a null intent, which starts the enabled studies again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // With no studies left, updateTracking stops every monitor and the app poll before the
        // service goes.
        mStudies.clear();
        updateTracking();
        super.onDestroy();
    }

    private void startEnabledStudies() {
        // Keyed by id, so a study that is already running is replaced, not added twice.
        for (StudyListing study : ((SpotlightApp) getApplication()).getStudies(true))
            mStudies.put(study.id, study);
    }

    /**
     * Starts each monitor that a running study asks for and is not running yet, and stops each one that no
     * running study asks for any more.
     */
    private void updateTracking() {
        // A monitor is wanted if any running study asks for it.
        boolean activities = false, time = false, geo = false, apps = false;
        for (StudyListing study : mStudies.values()) {
            activities |= study.trackActivities;
            time |= study.trackTime;
            geo |= study.trackGeo;
            apps |= study.trackApps;
        }

        // Each monitor is created only when absent and stopped only when present, so repeated
        // calls start nothing twice. Step counting and activity recognition start and stop
        // together.
        if (activities && mStepMonitor == null) {
            mStepMonitor = new StepCountMonitor(this);
            requestActivityUpdates(true);
        } else if (!activities && mStepMonitor != null) {
            mStepMonitor.stop(this);
            mStepMonitor = null;
            requestActivityUpdates(false);
        }

        if (time && mTimeMonitor == null) {
            mTimeMonitor = new TimeTrackingMonitor(this);
        } else if (!time && mTimeMonitor != null) {
            mTimeMonitor.stop(this);
            mTimeMonitor = null;
        }

        if (geo && mLocationMonitor == null) {
            mLocationMonitor = new FusedLocationMonitor(this);
        } else if (!geo && mLocationMonitor != null) {
            mLocationMonitor.stop(this);
            mLocationMonitor = null;
        }

        // mAppsPoll is non-null exactly while a poll is scheduled.
        if (apps && mAppsPoll == null) {
            // Forgets the last app and reads only the events from now on, so a foreground app from
            // an earlier run is not logged.
            mForegroundApp = null;
            mLastAppEvent = System.currentTimeMillis();
            mAppsPoll = new Runnable() {
                @Override
                public void run() {
                    logForegroundApp();
                    // Reschedules itself, so removeCallbacks is the only way to stop it. The first
                    // run comes 30 s after the start.
                    mHandler.postDelayed(this, APPS_INTERVAL_MS);
                }
            };
            mHandler.postDelayed(mAppsPoll, APPS_INTERVAL_MS);
        } else if (!apps && mAppsPoll != null) {
            mHandler.removeCallbacks(mAppsPoll);
            mAppsPoll = null;
        }
    }

    /**
     * Logs the package of the app in the foreground: the last one that the usage events moved to the foreground
     * and not to the background since. Without usage access the query answers nothing, so nothing is logged.
     */
    private void logForegroundApp() {
        // From the last event read on, as more can come in its millisecond; those read again leave the same app.
        UsageEvents events = ((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE))
                .queryEvents(mLastAppEvent, System.currentTimeMillis() + 1);
        UsageEvents.Event event = new UsageEvents.Event();
        // One Event object is reused; each getNextEvent fills it in place.
        while (events.getNextEvent(event)) {
            // Advances for events of every type, so the next poll starts at the last event seen.
            mLastAppEvent = event.getTimeStamp();
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                mForegroundApp = event.getPackageName();
            else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && event.getPackageName().equals(mForegroundApp))
                mForegroundApp = null;
        }
        // The same app is logged on every poll while it stays in front, e.g. 10 rows for 5
        // minutes.
        if (mForegroundApp != null)
            logEvent("app_usage", mForegroundApp);
    }

    /**
     * Activity recognition and transitions come from Google Play services, which hands its results to
     * DetectedActivitiesIntentService and DetectedActivitiesTransitionReceiver. Where it is missing, the
     * request fails and is only logged.
     */
    private void requestActivityUpdates(boolean start) {
        ActivityRecognitionClient client = ActivityRecognition.getClient(this);
        // The remove calls match by these PendingIntents, so start and stop must build them with
        // the same target, request code and action.
        PendingIntent activityIntent = PendingIntent.getService(this, 0,
                new Intent(this, DetectedActivitiesIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        PendingIntent transitionIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, DetectedActivitiesTransitionReceiver.class).setAction(DetectedActivitiesTransitionReceiver.INTENT_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try {
            if (start) {
                List<ActivityTransition> transitions = new ArrayList<>();
                // 5 activity types, each with enter and exit, give 10 transitions.
                for (int type : new int[]{DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
                        DetectedActivity.RUNNING, DetectedActivity.STILL, DetectedActivity.WALKING})
                    for (int transition : new int[]{ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT})
                        transitions.add(new ActivityTransition.Builder().setActivityType(type).setActivityTransition(transition).build());

                // Failures arrive later and are only logged; the step monitor stays started.
                client.requestActivityUpdates(ACTIVITY_INTERVAL_MS, activityIntent)
                        .addOnFailureListener(e -> Log.w(TAG, "no activity updates", e));
                client.requestActivityTransitionUpdates(new ActivityTransitionRequest(transitions), transitionIntent)
                        .addOnFailureListener(e -> Log.w(TAG, "no activity transition updates", e));
            } else {
                client.removeActivityUpdates(activityIntent);
                client.removeActivityTransitionUpdates(transitionIntent);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "activity recognition not available", e);
        }
    }

    /**
     * Logs the noise level, and one reading of the ambient temperature and light sensors where the device
     * has them. A noise level of -1 means no usable level and is not logged.
     */
    private void takeEnvironmentSnapshot() {
        // Only a positive level is logged, so 0 is dropped as well as -1.
        double noiseLevel = new SoundMonitor().getNoiseLevel();
        if (noiseLevel > 0)
            logEvent("environ_sound_max_amplitude", "" + noiseLevel);

        final SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_LIGHT}) {
            // A device without the sensor skips it and logs nothing for it.
            Sensor sensor = sensorMgr.getDefaultSensor(type);
            if (sensor == null)
                continue;
            sensorMgr.registerListener(new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Unregistered on the first reading, so each snapshot logs at most one value
                    // per sensor.
                    sensorMgr.unregisterListener(this);
                    // values[0] is in lux for light and in degrees Celsius for temperature.
                    logEvent(event.sensor.getType() == Sensor.TYPE_LIGHT ? "environ_light" : "environ_temp", "" + event.values[0]);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            }, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists leaves its importance as the user set it, so
        // running this on every start is fine.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.tracking_channel),
                NotificationManager.IMPORTANCE_LOW));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tracking_notification))
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch intent the notification still shows; tapping it does nothing.
        if (launch != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }
}
