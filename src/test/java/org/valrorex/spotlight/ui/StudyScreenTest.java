/*
 * Writes events through TrackingService's repository at times made by at(). open() then starts
 * MainActivity from the launcher intent, clicks the study's row, and builds StudyActivity from the
 * intent that click started, settling before views are read by id. The tests cover the study list,
 * starting and stopping tracking, environment averages, the last commute, route distance by locale
 * and the map fragment's text summary. They also cover the event diary, minutes per app, steps,
 * and switching between day, week and month. The screen field holds the study activity built last.
 */
package org.valrorex.spotlight.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.valrorex.spotlight.R;
import org.valrorex.spotlight.model.AppTestCase;
import org.valrorex.spotlight.model.StudyEvent;
import org.valrorex.spotlight.security.PreferencesSettings;
import org.valrorex.spotlight.service.TrackingService;

/** The launcher and the study screen as the app joins them, showing the events put in the database. */
public class StudyScreenTest extends AppTestCase {

    private StudyActivity screen;

    /**
     * Returns a time daysBack days before today at the given hour and minute. Seconds and
     * milliseconds are zeroed so events fall on exact minutes of a known day.
     */
    private static long at(int daysBack, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysBack);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private void log(String key, long at, String value) {
        TrackingService.getRepository(app).insert(new StudyEvent(key, at, value));
    }

    /**
     * The launcher intent must resolve to MainActivity. The first ListView found depth first in
     * its window is the study list.
     */
    private ListView launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return (ListView) PhoneScreen.find(main.getWindow().getDecorView(), ListView.class);
    }

    /** The study chosen from the launcher's list. */
    private void open(String name) throws Exception {
        ListView list = launch();
        // Clicks each row whose item equals the name. The click starts StudyActivity, and its
        // intent is taken from MainActivity's shadow to build the screen.
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
        Intent intent = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
        screen = Robolectric.buildActivity(StudyActivity.class, intent).setup().get();
        settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The third child of the get-started view is the button that starts the study.
     */
    private void getStarted() throws Exception {
        ((ViewGroup) screen.findViewById(R.id.view_get_started)).getChildAt(2).performClick();
        settle();
    }

    @Test
    public void launcherListsTheStudiesAndOpensOne() throws Exception {
        ListView list = launch();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(list.getItemAtPosition(i));
        // The launcher lists the six studies in this order.
        assertEquals(List.of("Movement", "Places", "Commute", "Environment", "Apps", "Events"), names);

        open("Commute");
        assertEquals("Commute", screen.getTitle());
        assertEquals(app.getString(R.string.get_started_geo), text(R.id.get_started_title));
        assertTrue(shown(R.id.view_get_started) && !shown(R.id.view_data));
    }

    @Test
    public void getStartedAndStopStartAndStopTracking() throws Exception {
        open("Movement");
        getStarted();
        assertTrue(!shown(R.id.view_get_started) && shown(R.id.view_data));
        // The start intent names the movement study. Once deliverNext has run, serviceRunning is
        // true; the stop menu item clears it and disables the study.
        assertEquals("movement", shadowOf(app).peekNextStartedService().getStringExtra("studyid"));
        deliverNext();
        assertTrue(PreferencesSettings.getPrefBool(app, "serviceRunning"));

        shadowOf(screen).clickMenuItem(R.id.action_stop_study);
        deliverNext();
        assertFalse(PreferencesSettings.getPrefBool(app, "serviceRunning"));
        assertTrue(shown(R.id.view_get_started));
        assertFalse(app.getStudy("movement").isEnabled);
    }

    @Test
    public void environmentShowsAveragesAndTakesASnapshot() throws Exception {
        // Worked averages: temperature (20 + 22.5) / 2 = 21.25 shows as "21 °C"; light (100 + 300)
        // / 2 = 200 lux; sound (40.2 + 50) / 2 = 45.1 shows as "45 db".
        log("environ_temp", at(0, 9, 0), "20");
        log("environ_temp", at(0, 10, 0), "22.5");
        log("environ_light", at(0, 9, 0), "100");
        log("environ_light", at(0, 10, 0), "300");
        log("environ_sound_max_amplitude", at(0, 9, 0), "40.2");
        log("environ_sound_max_amplitude", at(0, 10, 0), "50");
        open("Environment");
        assertEquals("21 \u00B0C", text(R.id.detected_environment_temp_value));
        assertEquals("200 lux", text(R.id.detected_environment_temp_light_value));
        assertEquals("45 db", text(R.id.detected_environment_temp_sound_value));

        // With RECORD_AUDIO granted, the snapshot button starts the service with the
        // environ.snapshot action.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.detected_environment_action_button).performClick();
        assertEquals("environ.snapshot", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void withoutEventsTheReadingsAreNotAvailable() throws Exception {
        open("Environment");
        // With no events, the three readings show "not available".
        for (int id : new int[]{R.id.detected_environment_temp_value, R.id.detected_environment_temp_light_value, R.id.detected_environment_temp_sound_value})
            assertEquals("not available", text(id));
    }

    @Test
    public void commuteShowsTheLastCommute() throws Exception {
        // The durations are in milliseconds: 1200000 is 20 minutes and 2700000 is 45. The later
        // event, 45, is the one shown.
        log("commute", at(0, 8, 0), "1200000");
        log("commute", at(0, 17, 0), "2700000");
        open("Commute");
        assertEquals("Last commute: 45 mins", text(R.id.commute_info));
        assertTrue(shown(R.id.geocontrols) && !shown(R.id.mapbox));
    }

    @Test
    public void placesShowsTheRouteAndItsDistanceInMetresOrMiles() throws Exception {
        // The route runs 0.003 degrees of latitude north at one longitude, about 333 metres or
        // 0.21 miles. Three of the four fixes are drawn, and the camera sits at 52.52150, midway
        // between the first and last fix.
        log("geo_logging", at(0, 9, 0), "52.52,13.405,5.0");
        log("geo_logging", at(0, 9, 10), "52.521,13.405,50.0");
        log("geo_logging", at(0, 9, 20), "52.522,13.405,8.0");
        log("geo_logging", at(0, 9, 30), "52.523,13.405,10.0");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("org.valrorex.spotlight.ACTIVITY_UPDATES_REQUESTED_places", true).commit();
        Locale before = Locale.getDefault();
        try {
            // The default locale decides the unit: metres for the UK, miles for the US. The old
            // locale is restored in finally so later tests are not affected.
            Locale.setDefault(Locale.UK);
            open("Places");
            assertEquals("333 metres", text(R.id.location_info));
            Locale.setDefault(Locale.US);
            open("Places");
            assertEquals("0.21 miles", text(R.id.location_info));
        } finally {
            Locale.setDefault(before);
        }
        // The map fragment's view is a TextView that summarizes what was drawn; 1.5 s of looper
        // time passes before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TextView map = (TextView) screen.getFragmentManager().findFragmentById(R.id.map).getView();
        assertTrue(map.getText().toString().matches("Map: 3 circles, 0 markers, 1 lines of 3 points; camera 52.52150,13.40500 zoom 1\\d\\.\\d"));
        // A fix logged while the screen is open reaches the map after settling, giving four
        // circles and a line of four points. The previous day has no fixes, so its map is empty.
        log("geo_logging", at(0, 9, 40), "52.524,13.405,10.0");
        settle();
        assertTrue(map.getText().toString().startsWith("Map: 4 circles, 0 markers, 1 lines of 4 points"));
        shadowOf(screen).clickMenuItem(R.id.action_previous_day);
        settle();
        assertTrue(map.getText().toString().startsWith("Map: 0 circles, 0 markers, 0 lines"));

        // Once the study screen's fragment is gone, a new fix no longer reaches it.
        shadowOf(screen).clickMenuItem(R.id.action_next_day);
        settle();
        // Removes the fragment shown in android.R.id.content before the next fix is logged.
        screen.getSupportFragmentManager().beginTransaction().remove(screen.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        log("geo_logging", at(0, 10, 0), "52.526,13.405,10.0");
        settle();
    }

    @Test
    public void eventDiaryLogsAndListsTheEvents() throws Exception {
        open("Events");
        getStarted();
        Spinner category = screen.findViewById(R.id.spinner_events);
        TextView what = screen.findViewById(R.id.detected_events_what);
        // Selection 0 makes a Mood entry and 1 a Meal entry, as the expected events show. The
        // empty text is still logged, as "Meal: ".
        for (String text : new String[]{"Pasta with friends", "Happy", ""}) {
            category.setSelection(text.equals("Happy") ? 0 : 1);
            what.setText(text);
            screen.findViewById(R.id.detected_events_action_button).performClick();
            settle();
        }
        assertEquals(List.of("Meal: ", "Mood: Happy", "Meal: Pasta with friends"), events("event"));
        // The summary lists entries newest first, one word per line, each followed by a line of
        // underscores. The text field is cleared after each entry.
        assertEquals("Meal:\n________________\nMood:\nHappy\n________________\nMeal:\nPasta\nwith\nfriends\n________________\n",
                text(R.id.detected_events_summary));
        assertEquals("", what.getText().toString());

        // A study with both environment and events lists the events too.
        Intent both = new Intent(app, StudyActivity.class).putExtra("id", "events").putExtra("event", true).putExtra("environ", true);
        // Built directly from an intent with the id, event and environ extras instead of through
        // the launcher.
        screen = Robolectric.buildActivity(StudyActivity.class, both).setup().get();
        settle();
        assertTrue(shown(R.id.detected_environment));
        assertTrue(text(R.id.detected_events_summary).startsWith("Meal:\n"));
    }

    /**
     * Installs a package with a label and a launcher activity, so the apps study can show it by
     * its label.
     */
    private void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void appsShowMinutesPerAppAndTheHourlyChart() throws Exception {
        installApp("com.example.mail", "Mail");
        installApp("com.example.maps", "Maps");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("org.valrorex.spotlight.APP_ENABLED", "com.example.mail|com.example.maps").commit();
        // 1800000 ms is 30 minutes for mail and 600000 ms is 10 minutes for maps. The APP_ENABLED
        // preference holds package names separated by "|".
        log("app_usage", at(0, 10, 0), "com.example.mail,1800000," + at(0, 10, 0) + ",0,0");
        log("app_usage", at(0, 11, 0), "com.example.mail");
        log("app_usage", at(0, 12, 0), "com.example.maps,600000," + at(0, 12, 0) + ",0,0");
        log("app_usage", at(0, 13, 0), "com.example.game");
        open("Apps");

        ViewGroup apps = (ViewGroup) screen.getSupportFragmentManager().findFragmentById(R.id.select_apps_fragment).getView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < apps.getChildCount(); i++)
            labels.add(((TextView) apps.getChildAt(i)).getText().toString());
        assertTrue(labels.toString(), labels.containsAll(List.of("Mail\n30 mins", "Maps\n10 mins", "Spotlight")));
        View chart = screen.getSupportFragmentManager().findFragmentById(R.id.result_chart_apps_fragment).getView();
        assertNotNull(PhoneScreen.find(chart, TextView.class));
        assertTrue(((TextView) PhoneScreen.find(chart, TextView.class)).getText().toString().contains("screen: 2.0 mins"));

        // Clicking the app's own row adds its package to the end of APP_ENABLED.
        apps.getChildAt(labels.indexOf("Spotlight")).performClick();
        assertEquals("com.example.mail|com.example.maps|org.valrorex.spotlight", PreferenceManager
                .getDefaultSharedPreferences(app).getString("org.valrorex.spotlight.APP_ENABLED", ""));
    }

    @Test
    public void movementShowsActiveMinutesAndSteps() throws Exception {
        // 12 and 30.9 steps give "42 steps", so the fraction is dropped.
        log("steps", at(0, 10, 0), "12");
        log("steps", at(0, 10, 5), "30.9");
        log("motion", at(0, 10, 6), "1.5");
        open("Movement");
        assertEquals("6 minutes active\n42 steps", text(R.id.chart_info));
    }

    @Test
    public void dayWeekAndMonth() throws Exception {
        // Today holds 30 and 40, so the day shows 35; the previous day has no readings.
        log("environ_temp", at(20, 10, 0), "10");
        log("environ_temp", at(5, 10, 0), "20");
        log("environ_temp", at(0, 10, 0), "30");
        log("environ_temp", at(0, 23, 30), "40");
        open("Environment");
        assertEquals("35 \u00B0C", text(R.id.detected_environment_temp_value));
        shadowOf(screen).clickMenuItem(R.id.action_previous_day);
        settle();
        assertEquals("not available", text(R.id.detected_environment_temp_value));
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(at(1, 10, 0)), text(R.id.txtStatus));
        // A new reading of today is written only by today's observers, which the previous day's replaced.
        List<String> written = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.detected_environment_temp_value)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            public void onTextChanged(CharSequence text, int start, int before, int count) { written.add(text.toString()); }
            public void afterTextChanged(Editable text) { }
        });
        // A reading of 50 for today is logged while the previous day is shown, and the watcher
        // sees no text other than "not available".
        log("environ_temp", at(0, 12, 0), "50");
        settle();
        assertEquals(List.of("not available"), new ArrayList<>(new HashSet<>(written)));
        shadowOf(screen).clickMenuItem(R.id.action_next_day);
        settle();
        // Back on today, the readings are 30, 40 and 50, which average to 40.
        assertEquals("40 \u00B0C", text(R.id.detected_environment_temp_value));

        // The week adds 20 from five days back: (20 + 30 + 40 + 50) / 4 = 35. The month also adds
        // 10 from twenty days back: 150 / 5 = 30. The day is again 40.
        for (int[] rangeAndAverage : new int[][]{{R.id.action_week, 35}, {R.id.action_month, 30}, {R.id.action_day, 40}}) {
            shadowOf(screen).clickMenuItem(rangeAndAverage[0]);
            settle();
            assertEquals(rangeAndAverage[1] + " \u00B0C", text(R.id.detected_environment_temp_value));
        }
    }
}
