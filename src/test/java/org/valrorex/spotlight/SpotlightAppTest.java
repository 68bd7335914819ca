/*
 * Drives SpotlightApp under Robolectric through AppTestCase: the study catalogue, starting and
 * stopping TrackingService, the daily alarms and the stored count of app starts. Robolectric does
 * not run a started service by itself, so each test hands the next started intent to
 * TrackingService with deliverNext and checks the state after that. Alarms are read from the
 * shadow AlarmManager and fired by passing their saved intents to AlarmIntentService.
 */
package org.valrorex.spotlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.valrorex.spotlight.model.AppTestCase;
import org.valrorex.spotlight.model.StudyListing;
import org.valrorex.spotlight.security.PreferencesSettings;
import org.valrorex.spotlight.service.AlarmIntentService;
import org.valrorex.spotlight.service.TrackingService;

public class SpotlightAppTest extends AppTestCase {

    /** As the study screen enables a study: in the preferences and in the loaded catalogue. */
    private void enable(String studyId, boolean inCatalogue) {
        // commit writes the preference at once, so the next read of the preferences sees the study
        // as requested; inCatalogue sets the copy already loaded, which the language test leaves
        // false.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("org.valrorex.spotlight.ACTIVITY_UPDATES_REQUESTED_" + studyId, true).commit();
        app.getStudy(studyId).isEnabled = inCatalogue;
    }

    @Test
    public void catalogueListsEachKindOfStudy() {
        List<String> ids = new ArrayList<>();
        for (StudyListing study : app.getStudies(false))
            ids.add(study.id);
        // Sorted into natural order, so the comparison does not depend on the order in which the
        // catalogue lists its studies.
        ids.sort(null);
        assertEquals(List.of("apps", "commute", "environment", "events", "movement", "places"), ids);
        StudyListing commute = app.getStudy("commute");
        assertEquals("Commute", commute.name);
        assertTrue(commute.trackGeo && commute.trackCommute && !commute.trackApps);
        assertEquals(3, commute.order);
        // On a fresh app no study is enabled, so the enabled list is empty.
        assertTrue(app.getStudies(true).isEmpty());
    }

    @Test
    public void catalogueFallsBackToEnglishAndIsReloadedWhenTheLanguageChanges() {
        // The default locale is saved and restored in finally, so later tests do not run in
        // German.
        Locale before = Locale.getDefault();
        try {
            assertTrue(app.getStudies(true).isEmpty());
            enable("places", false);
            // The preference alone does not change the catalogue already loaded, which still holds
            // places as disabled.
            assertTrue("read again only when reloaded", app.getStudies(true).isEmpty());
            Locale.setDefault(Locale.GERMAN);
            // The locale change makes getStudies reload the catalogue, and the reload reads the
            // enabled preference; the English name shows that German falls back to English.
            assertEquals("Places", app.getStudies(true).iterator().next().name);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void startAndStopTracking() throws Exception {
        // A step detector must exist for the movement study to register the single sensor listener
        // checked below.
        addSensor(Sensor.TYPE_STEP_DETECTOR);
        app.startStudy("movement");
        // startStudy only sends an intent; the service creates its state and its foreground
        // notification when deliverNext hands that intent on.
        TrackingService service = deliverNext();
        assertTrue(PreferencesSettings.getPrefBool(app, "serviceRunning"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(1, sensors().getListeners().size());

        app.stopStudy("movement");
        deliverNext();
        assertFalse(PreferencesSettings.getPrefBool(app, "serviceRunning"));
        assertTrue(sensors().getListeners().isEmpty());
        // Stopping the study removes the listener, and the service, with nothing left to track,
        // stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        enable("apps", true);
        app.startEnabledStudies();
        deliverNext();
        // Starting the enabled studies stores one event under the key time.
        assertEquals(List.of("0"), events("time"));
        // updateServicePrefs also works through an intent, and after it the service is still
        // running.
        app.updateServicePrefs();
        deliverNext();
        assertTrue(PreferencesSettings.getPrefBool(app, "serviceRunning"));
        app.stopService();
        deliverNext();
        assertFalse(PreferencesSettings.getPrefBool(app, "serviceRunning"));
        // By the end there are two time events, one more than after the start.
        assertEquals(2, events("time").size());
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The alarms that the next launch sets while tracking runs. */
    private List<ScheduledAlarm> alarmsAtLaunch(String startTime) {
        // The start time is stored and the running flag set before onCreate, since the alarms are
        // checked as a launch with tracking running sets them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_start_time", startTime).commit();
        PreferencesSettings.setPrefBool(app, "serviceRunning", true);
        app.onCreate();
        return alarms();
    }

    /**
     * Hour and minute are not zero-padded, so 8:00 reads "8:0".
     */
    private static String hourAndMinute(ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        return at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE);
    }

    /** The time of the wake-up alarm that the next launch sets. */
    private String wakeUpAtLaunch(String startTime) {
        // The wake-up alarm is the one whose intent lacks the isInsightTime extra; null means no
        // such alarm was set.
        for (ScheduledAlarm alarm : alarmsAtLaunch(startTime))
            if (!shadowOf(alarm.operation).getSavedIntent().hasExtra("isInsightTime"))
                return hourAndMinute(alarm);
        return null;
    }

    @Test
    public void dailyAlarmsWakeTheTracking() throws Exception {
        // No alarm exists before the launch in alarmsAtLaunch.
        assertTrue(alarms().isEmpty());
        enable("apps", true);
        for (ScheduledAlarm alarm : alarmsAtLaunch("6:30")) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Each alarm is fired by running its saved intent through AlarmIntentService, and the
            // intent that service sends is checked next.
            Robolectric.buildIntentService(AlarmIntentService.class, fired).create().handleIntent();
            Intent sent = shadowOf(app).getNextStartedService();
            if (fired.getBooleanExtra("isInsightTime", false)) {
                // No insight time was stored in this test, and the insight alarm rings at 8:00,
                // passing its flag on as the action.
                assertEquals("8:0", hourAndMinute(alarm));
                assertEquals("isInsightTime", sent.getAction());
            } else {
                assertEquals("two hours before the start of the day", "4:30", hourAndMinute(alarm));
                assertNull(sent.getAction());
                // The wake-up intent has no action; delivering it starts tracking as a normal
                // start does, storing one time event.
                deliver(sent);
                assertEquals(List.of("0"), events("time"));
            }
        }
    }

    @Test
    public void alarmsWhoseTimeHasPassedTodayFirstRingTomorrow() {
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -1);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_insight_time", passed.get(Calendar.HOUR_OF_DAY) + ":" + passed.get(Calendar.MINUTE)).commit();
        // The start time is set two hours after the minute just passed, so the wake-up alarm, two
        // hours earlier, also falls on that passed minute: at 10:00 both insight and wake-up are
        // 9:59, with the start time at 11:59.
        passed.add(Calendar.HOUR_OF_DAY, 2);
        for (ScheduledAlarm alarm : alarmsAtLaunch(passed.get(Calendar.HOUR_OF_DAY) + ":" + passed.get(Calendar.MINUTE))) {
            long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
            // Both times have passed today, so each alarm must lie in the future but less than a
            // day ahead, that is, tomorrow.
            assertTrue(in + " ms", in > 0 && in < 24 * 60 * 60 * 1000);
        }
    }

    @Test
    public void startTimeTakesADotOrAColon() {
        // A dot separates hour and minute just as a colon does, so "6.30" gives the same 4:30
        // wake-up as "6:30".
        assertEquals("4:30", wakeUpAtLaunch("6.30"));
        // A dash is not taken as a separator, and this pins the alarm time that then results.
        assertEquals("0:1", wakeUpAtLaunch("6-30"));
    }

    @Test
    public void measurementsCountTheStartsAndAreKept() throws Exception {
        File store = new File(app.getFilesDir(), "cleaninsights.json");
        assertFalse(store.exists());
        // Nothing is written while the app runs; onTerminate writes the file, counting the one
        // start made when the test app was created.
        app.onTerminate();
        assertEquals(1, new JSONObject(new String(Files.readAllBytes(store.toPath()))).getInt("app_starts"));
        app.onCreate();
        // onCreate counts a second start, and onLowMemory also writes the file, which now holds 2.
        app.onLowMemory();
        assertEquals(2, new JSONObject(new String(Files.readAllBytes(store.toPath()))).getInt("app_starts"));
    }
}
