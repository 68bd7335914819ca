/*
 * Feeds TrackingService and the Play services intent services with intents and with simulated
 * sensor, usage, audio and location data, then checks what they logged through events(key).
 * Service intents come from action(), which sets an action such as "starttrack", "stoptrack" or
 * "environ.snapshot" and the "studyid" extra. Activity, transition and geofence data are
 * serialized into intents under the extra keys Play services uses. Geofence state lives in static
 * fields of FusedLocationMonitor, which leaveHomeAndWork resets after each test. The expected
 * lists show logged events newest first.
 */
package org.valrorex.spotlight.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.valrorex.spotlight.model.AppTestCase;
import org.valrorex.spotlight.sensors.FusedLocationMonitor;

public class TrackingServiceTest extends AppTestCase {

    private Intent action(String action, String studyId) {
        return new Intent(app, TrackingService.class).setAction(action).putExtra("studyid", studyId);
    }

    /**
     * Builds a one-value event. The service must already be listening to that sensor, so tests
     * call this after the start intent has been delivered.
     */
    private void sense(Sensor sensor, float value) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value}).build(), sensor);
    }

    @Test
    public void stepsAndTimeAreLogged() throws Exception {
        Sensor stepDetector = addSensor(Sensor.TYPE_STEP_DETECTOR);
        // Once the movement study is started, each step detector event logs "1".
        deliver(action("starttrack", "movement"));
        sense(stepDetector, 1);
        sense(stepDetector, 1);
        assertEquals(List.of("1", "1"), events("steps"));

        deliver(action("starttrack", "apps"));
        // Gives one minute of main looper time between the start and stop of the apps study. Three
        // "time" events are expected, and the third one listed is "0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        deliver(action("stoptrack", "apps"));
        assertEquals(3, events("time").size());
        assertEquals("0", events("time").get(2));
    }

    @Test
    public void theAppInTheForegroundIsLoggedEvery30Seconds() throws Exception {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        deliver(action("starttrack", "apps"));
        // Trace of the 30-second polls. At 30 s nothing is in the foreground. Mail then comes
        // forward, and the polls at 60 s and 90 s log it. Maps replaces it for the poll at 120 s.
        // At 150 s nothing is in the foreground, so nothing is logged. Newest first, this gives
        // maps, mail, mail.
        looper.idleFor(Duration.ofSeconds(30));
        usage.addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        looper.idleFor(Duration.ofSeconds(30));
        looper.idleFor(Duration.ofSeconds(30));
        usage.addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent("com.example.maps", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        looper.idleFor(Duration.ofSeconds(30));
        usage.addEvent("com.example.maps", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_BACKGROUND);
        looper.idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("com.example.maps", "com.example.mail", "com.example.mail"), events("app_usage"));

        usage.addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // After stoptrack, two more minutes with mail in the foreground add nothing, so the count
        // stays 3.
        deliver(action("stoptrack", "apps"));
        looper.idleFor(Duration.ofMinutes(2));
        assertEquals(3, events("app_usage").size());
    }

    @Test
    public void environmentSnapshotLogsSoundTemperatureAndLight() throws Exception {
        // The samples alternate between +1000 and -1000, so the peak amplitude is 1000; the
        // expected 60, within 1, is 20·log10(1000).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++)
                    audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? 1000 : -1000);
                return sizeInShorts;
            }
        });
        Sensor temperature = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        // The snapshot logs the temperature as given, and of the two light readings it logs the
        // first, 300.0, and not 500.
        deliver(action("environ.snapshot", "environment"));
        sense(temperature, 21.5f);
        sense(light, 300);
        sense(light, 500);
        assertEquals(1, events("environ_sound_max_amplitude").size());
        assertEquals(60, Double.parseDouble(events("environ_sound_max_amplitude").get(0)), 1);
        assertEquals(List.of("21.5"), events("environ_temp"));
        assertEquals("one reading", List.of("300.0"), events("environ_light"));
    }

    @Test
    public void detectedActivitiesAndTransitionsAreLogged() throws Exception {
        Intent recognized = new Intent();
        // The result holds STILL at 75 and UNKNOWN at 20. Each is logged as
        // "confidence,type,name", and the type without a name is logged as "Unidentifiable
        // activity: " followed by its number.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(
                        List.of(new DetectedActivity(DetectedActivity.STILL, 75), new DetectedActivity(DetectedActivity.UNKNOWN, 20)), 1000L, 1000L),
                recognized, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        Robolectric.buildIntentService(DetectedActivitiesIntentService.class, recognized).create().handleIntent();
        assertEquals(List.of("20,4,Unidentifiable activity: 4", "75,3,Still"), events("activity"));

        // Sent as a broadcast with the receiver's action and the app's package, and delivered when
        // the main looper is idled. The logged line holds the activity type, the transition type
        // and the elapsed time, in that order.
        Intent transition = new Intent(DetectedActivitiesTransitionReceiver.INTENT_ACTION).setPackage(app.getPackageName());
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(List.of(new ActivityTransitionEvent(
                DetectedActivity.WALKING, 0, 5000L))), transition, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        app.sendBroadcast(transition);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("7,0,5000"), events("transition"));
    }

    /** A geofence transition as Google Play services sends it. */
    private void geofence(int transition, String fence, int errorCode) {
        // The fence is serialized to bytes and put in a list, the form the geofence_list extra
        // takes. The tests pass -1 as the error code for a plain transition and 1000 for an error.
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) new Geofence.Builder().setRequestId(fence)
                .setCircularRegion(52.5, 13.4, 100).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()));
        Intent intent = new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", (Parcelable) new Location("gps"))
                .putExtra("gms_error_code", errorCode);
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
    }

    @After
    public void leaveHomeAndWork() {
        // These static fields outlive the test; without this reset, a later test would start at
        // home or at work.
        FusedLocationMonitor.timeExitHome = FusedLocationMonitor.timeExitWork = null;
        FusedLocationMonitor.atHome = FusedLocationMonitor.atWork = false;
    }

    @Test
    public void aCommuteFromHomeToWorkIsCountedOnce() throws Exception {
        // Leaving home and then entering work twice gives three geo_fence lines but a single
        // commute, and leaves the monitor at work and not at home.
        geofence(Geofence.GEOFENCE_TRANSITION_EXIT, "home", -1);
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, "work", -1);
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, "work", -1);
        assertEquals(List.of("geof-entered: work", "geof-entered: work", "geof-exit: home"), events("geo_fence"));
        assertEquals(1, events("commute").size());
        assertTrue(FusedLocationMonitor.atWork && !FusedLocationMonitor.atHome);
    }

    @Test
    public void aGeofenceErrorIsDropped() throws Exception {
        // With error code 1000 nothing is logged, and the work exit time stays null.
        geofence(Geofence.GEOFENCE_TRANSITION_EXIT, "work", 1000);
        assertTrue(events("geo_fence").isEmpty());
        assertNull(FusedLocationMonitor.timeExitWork);
    }

    @Test
    public void locationFixesAreLogged() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(8);
        // Fine location is granted before the places study starts. The simulated GPS fix reaches
        // the service when the looper is idled and is logged as "latitude,longitude,accuracy".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deliver(action("starttrack", "places"));
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("52.52,13.405,8.0"), events("geo_logging"));
    }
}
