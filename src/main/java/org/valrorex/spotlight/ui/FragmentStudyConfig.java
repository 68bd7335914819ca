/*
 * Shows one study's collected data for a chosen date range, reading the study id and the section
 * flags from the host activity's intent. onCreateView finds the views, then initUI sets the flags
 * and the panel, and ends with initCalendar, which sets todayStart and todayEnd and calls
 * initData. initData removes the observers of the previous range and queries the TrackingService
 * repository for the new range. It registers one LiveData observer per shown section, and each
 * fills its text views, the app list and bar chart, or the map. The observers read todayStart,
 * todayEnd, view and mFragApps when they fire, so these fields are shared state across all
 * sections.
 */
package org.valrorex.spotlight.ui;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.valrorex.spotlight.R;
import org.valrorex.spotlight.SpotlightApp;
import org.valrorex.spotlight.model.StudyEvent;
import org.valrorex.spotlight.model.StudyListing;
import org.valrorex.spotlight.model.StudySummary;
import org.valrorex.spotlight.sensors.PermissionManager;
import org.valrorex.spotlight.service.TrackingService;
import org.valrorex.spotlight.util.UnitLocale;

public class FragmentStudyConfig extends Fragment {

    protected static final String TAG = "MainActivity";

    /**
     * Null until the first onMapReady callback; initData clears it only when it is set.
     */
    GoogleMap mGoogleMap;
    /**
     * Looked up once, on the first setupMap call, and reused for later ranges.
     */
    MapFragment mapFragment;
    /**
     * Replaced by a new instance on every initData while apps are shown; both app_usage observers
     * put the current instance into select_apps_fragment.
     */
    FragmentAppList mFragApps;

    TextView tvTitle;
    SwitchCompat switchStatus;
    Spinner spinnerTime;
    View view;

    private Context mContext;

    private String studyTitle = "Study";
    /**
     * Overwritten by initUI from the intent; the id keys the enabled flag in preferences, selects
     * the StudyListing and goes with every service intent.
     */
    private String studyId = "study1";
    private StudyListing studyListing = null;

    /**
     * All section flags are read from intent extras in initUI and default to false there; initData
     * uses them to pick which queries and views to set up.
     */
    boolean showActivities = false;
    boolean showEnviron = false;
    boolean showApps = false;
    boolean showGeo = false;
    boolean showCommute = false;
    boolean showEvent = false;
    boolean showCameraUpload = false;
    boolean showVoiceUpload = false;

    /**
     * Used only to delay the map camera fit by 1500 ms after geo data arrives.
     */
    Handler mHandler = new Handler();

    /**
     * Bounds of the range shown, in wall-clock time; every query in initData uses getTime() of
     * both as its time window.
     */
    Date todayStart;
    Date todayEnd;
    /**
     * Makes updateMapData register the geo observer at most once per range; initData and onResume
     * set it back to false.
     */
    boolean mapSetup = false;

    public FragmentStudyConfig() {
        // Required empty public constructor
    }

    /**
     * Tracks attachment so the delayed camera runnable does nothing once the fragment has left its
     * activity.
     */
    boolean isAttached = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }


    public static FragmentStudyConfig newInstance(String param1, String param2) {
        // Creates the fragment with an empty arguments bundle; all its settings come from the host
        // activity's intent in initUI.
        FragmentStudyConfig fragment = new FragmentStudyConfig();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Static and rebuilt on each app_usage change, with one color per enabled app in preference
     * order, so index j matches column j of the hourly usage.
     */
    static ArrayList<Integer> colors;

    // REQUEST codes
    public static final int MAP_HOME_REQUEST_CODE = 1001;
    public static final int MAP_WORK_REQUEST_CODE = 1002;
    public static final int APPS_REQUEST_CODE = 1003;

    // LIFECYCLE Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_study_config, container, false);

        // These lookups come before initUI because initCalendar, called at its end, writes the
        // date into tvTitle.
        switchStatus = view.findViewById(R.id.request_activity_updates_switch);
        tvTitle = view.findViewById(R.id.txtStatus);

        initUI();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Initialize UI elements
     */
    private void initUI ()
    {
        studyTitle = getActivity().getIntent().getStringExtra("title");
        studyId = getActivity().getIntent().getStringExtra("id");
        studyListing = ((SpotlightApp)getActivity().getApplication()).getStudy(studyId);

        // Gives a first range from 00:01 to 23:59 today; initCalendar below replaces it with one
        // starting at 00:00. Seconds and milliseconds keep their values from getInstance, and the
        // same happens in initCalendar.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 1);
        todayStart = cal.getTime();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        todayEnd = cal.getTime();

        mContext = getActivity();

        showActivities = getActivity().getIntent().getBooleanExtra("activity",false);
        showEnviron = getActivity().getIntent().getBooleanExtra("environ",false);
        showApps = getActivity().getIntent().getBooleanExtra("apps", false);
        showGeo = getActivity().getIntent().getBooleanExtra("geo", false);
        showEvent = getActivity().getIntent().getBooleanExtra("event", false);
        showCommute = getActivity().getIntent().getBooleanExtra("commute", false);
        showCameraUpload = getActivity().getIntent().getBooleanExtra("camera upload", false);
        showVoiceUpload = getActivity().getIntent().getBooleanExtra("voice upload", false);

        ImageView imgView = view.findViewById(R.id.get_started_image);
        TextView tvGetStartedTitle = view.findViewById(R.id.get_started_title);

        // Only the first true flag in this order chooses the picture and heading; with none set,
        // the layout's own content stays.
        if (showActivities) {

            imgView.setImageResource(R.drawable.humaaan2);
            tvGetStartedTitle.setText(getString(R.string.get_started_movement));
        }
        else if (showGeo) {

            imgView.setImageResource(R.drawable.car);
            tvGetStartedTitle.setText(getString(R.string.get_started_geo));
        }
        else if (showEnviron) {
            imgView.setImageResource(R.drawable.humaaan1);
            tvGetStartedTitle.setText(getString(R.string.get_started_atmosphere));
        }
        else if (showApps) {
            imgView.setImageResource(R.drawable.humaaan3);
            tvGetStartedTitle.setText(getString(R.string.get_started_apps));
        }
        else if (showEvent) {
            imgView.setImageResource(R.drawable.splash);
            tvGetStartedTitle.setText(getString(R.string.get_started_events));
        }

        // check if data is available - status of study
        boolean trackingEnabled = isStudyEnabled();
        // The stored per-study flag decides between the get-started panel and the data panel; the
        // usage-access prompt appears only for an enabled study that shows apps.
        if (trackingEnabled) {
            view.findViewById(R.id.view_get_started).setVisibility(View.GONE);
            view.findViewById(R.id.view_data).setVisibility(View.VISIBLE);

            if (showApps)
                enableUsageTracking();
        }
        else {
            view.findViewById(R.id.view_get_started).setVisibility(View.VISIBLE);
            view.findViewById(R.id.view_data).setVisibility(View.GONE);
        }

        // Loads the single-day range of today. cal is now at 23:59, but initCalendar clears the
        // hour and minute first.
        initCalendar(cal,0);
    }

    /**
     * The same Calendar object that initCalendar last received and changed; after each call it
     * sits at 23:59 of the day shown.
     */
    Calendar mCal;

    /**
     * Hands out the live field, not a copy, so a caller that changes it also moves the base that
     * changeDay adds to.
     */
    public Calendar getCalendar () {

        return mCal;
    }

    /**
     * Always returns to the single-day view: from 23:59 on the 5th, changeDay(-1) gives 23:59 on
     * the 4th, and initCalendar then loads 00:00 to 23:59 of the 4th.
     */
    public void changeDay (int dayDiff) {
        mCal.add(Calendar.DAY_OF_MONTH,dayDiff);
        initCalendar(mCal,0);
    }

    public void getStartedClicked(View button) {

        // The flag is stored before the service starts, and setStudyEnabled may already open a
        // usage-access or location prompt at this point.
        setStudyEnabled(true);
        startStudy();
        view.findViewById(R.id.view_get_started).setVisibility(View.GONE);
        view.findViewById(R.id.view_data).setVisibility(View.VISIBLE);
    }

    /**
     * Position 0 is one day, 1 spans the 7 days before cal up to cal, 2 spans 30 days back. The
     * title is formatted before the hour is cleared, so it shows the chosen date. Each range ends
     * at 23:59 of cal's day.
     */
    public void initCalendar (Calendar cal, int position) {
        mCal = cal;
        tvTitle.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG).format(cal.getTime()));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);

        if (position == 0)
        {
            todayStart = cal.getTime();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            todayEnd = cal.getTime();
        }
        else if (position == 1) {
            //week
            cal.add(Calendar.DAY_OF_MONTH, -7);
            todayStart = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, 7);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            todayEnd = cal.getTime();
        }
        else if (position == 2) {
            //month
            cal.add(Calendar.DAY_OF_MONTH, -30);
            todayStart = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, 30);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            todayEnd = cal.getTime();

        }

        // Runs with whatever bounds are set now; a position other than 0, 1 or 2 keeps the
        // previous bounds.
        this.initData();
    }

    /** The queries of the range shown and their observers, removed when initData loads another range. */
    private final HashMap<LiveData<List<StudyEvent>>, Observer<List<StudyEvent>>> rangeObservers = new HashMap<>();

    /**
     * Keyed by the LiveData object, so a second observer put on the same object would leave only
     * the later one in the map for removal.
     */
    private void observeRange (LifecycleOwner owner, LiveData<List<StudyEvent>> events, Observer<List<StudyEvent>> observer)
    {
        rangeObservers.put(events, observer);
        events.observe(owner, observer);
    }

    private void initData ()
    {
        // Removing observers does not change the map, so iterating its keys here is safe; the map
        // is emptied only afterwards.
        for (LiveData<List<StudyEvent>> events : rangeObservers.keySet())
            events.removeObserver(rangeObservers.get(events));
        rangeObservers.clear();
        // Clearing the flag and the map lets setupMap further down draw the new range from
        // scratch.
        this.mapSetup = false;
        if (mGoogleMap != null)
            mGoogleMap.clear();

        LinearLayout layoutCharts = view.findViewById(R.id.result_chart_fragment);
        // Clears the chart container of child views left by the previous range.
        layoutCharts.removeAllViews();
        view.findViewById(R.id.result_chart).setVisibility(showActivities ? View.VISIBLE : View.GONE);
        if (showActivities) {

            // Both event types come back in one list through the same observer.
            ArrayList<String> eventList = new ArrayList<>();
            eventList.add("motion");
            eventList.add("steps");

            // Each call to initData registers new observers on this fragment's lifecycle, once
            // the observers of the earlier range are removed above.
            observeRange(this, TrackingService.getRepository(getActivity()).getStudyEvents(eventList, todayStart.getTime(), todayEnd.getTime()),
                    new Observer<List<StudyEvent>>() {
                        @Override
                        public void onChanged(List<StudyEvent> studyEvents) {

                            long[] hours = new long[24];
                            float[] studyEventByHour = new float[24];
                            for (int i = 0; i < 24; i++)
                            {
                                hours[i] = i;
                                studyEventByHour[i] = 0;
                            }
                            for (StudyEvent event : studyEvents)
                            {
                                Date dEvent = new Date(event.getTimestamp());
                                int hour = dEvent.getHours();

                                hours[hour] = hour;
                                // Each value must parse as a float, or NumberFormatException
                                // leaves onChanged; per hour the largest value is kept, so values
                                // 12 and 40 at 9 h keep 40.
                                float newCount = Float.valueOf(event.getEventValue());

                                studyEventByHour[hour] = Math.max(studyEventByHour[hour],newCount);

                            }

                            long totalDuration = todayEnd.getTime() - todayStart.getTime();
                            long totalDurationInMins = TimeUnit.MINUTES.convert(totalDuration,TimeUnit.MILLISECONDS);
                            long totalActiveDurationInMins = 0;
                            if (studyEvents.size() > 1) {
                                // First timestamp minus last, in whole minutes, truncated: a list
                                // running from 10:30 back to 10:00 gives 30. The result is
                                // positive only if the list is ordered newest first.
                                long timeDur = studyEvents.get(0).getTimestamp() - studyEvents.get(studyEvents.size()-1).getTimestamp();
                                totalActiveDurationInMins = TimeUnit.MINUTES.convert(timeDur,TimeUnit.MILLISECONDS);

                            }

                            long lastTimestamp = 0;
                            int numGapsInMins = 0;
                            int totalSteps = 0;
                            for (StudyEvent event : studyEvents) {
                                // Counts gaps between consecutive events longer than 60000 ms
                                // (one minute). The first event is compared against 0, so it never
                                // counts.
                                if ((lastTimestamp - event.getTimestamp()) > 60000) {
                                    numGapsInMins++;
                                }
                                lastTimestamp = event.getTimestamp();

                                // Only events whose study id is "steps" are summed, each cut to an
                                // int before adding, so "12.7" adds 12.
                                if (event.getStudyId().equals("steps"))
                                {
                                    totalSteps += (int) Float.parseFloat(event.getEventValue());
                                }
                            }

                            // Example: 30 minutes and 1500 steps show as "30 " plus the minutes
                            // label, then "1500 steps" on a second line.
                            String info = totalActiveDurationInMins + " " + getString(R.string.minutes_label) + "\n" + totalSteps + " steps";

                            TextView tv = view.findViewById(R.id.chart_info);
                            tv.setText(info);

                        }
                    });
        }

        view.findViewById(R.id.detected_environment).setVisibility(showEnviron ? View.VISIBLE : View.GONE);
        if (showEnviron) {

            view.findViewById(R.id.detected_environment_action_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With RECORD_AUDIO not granted, this tap only asks for it and sends no
                    // snapshot.
                    if (checkEnvironPermissions())
                        sendAction("environ.snapshot");

                }
            });

            observeRange(this, TrackingService.getRepository(getActivity()).getStudyEvents("environ_temp",todayStart.getTime(),todayEnd.getTime()), new Observer<List<StudyEvent>>() {
                @Override
                public void onChanged(List<StudyEvent> studyEvent) {

                    TextView textView = view.findViewById(R.id.detected_environment_temp_value);

                    float total = 0;
                    for (StudyEvent event : studyEvent)
                        total += Float.valueOf(event.getEventValue());

                    // An average is only shown when there are readings, so an empty list never
                    // divides by zero here; without readings "not available" shows.
                    if (studyEvent.size() > 0) {

                        // The average is truncated to an int: readings 21.6 and 22.8 average 22.2
                        // and show "22 °C".
                        textView.setText((int)(total/studyEvent.size()) + " \u00B0C");
                    }
                    else {
                        textView.setText(getString(R.string.sensor_not_available));
                    }
                }
            });

            observeRange(this, TrackingService.getRepository(getActivity()).getStudyEvents("environ_light",todayStart.getTime(),todayEnd.getTime()), new Observer<List<StudyEvent>>() {
                @Override
                public void onChanged(List<StudyEvent> studyEvent) {

                    TextView textView = view.findViewById(R.id.detected_environment_temp_light_value);

                    float total = 0;
                    for (StudyEvent event : studyEvent)
                        total += Float.valueOf(event.getEventValue());
                    // With no readings this is 0/0, which is NaN in float; NaN > 0 is false, so
                    // "not available" shows. An average of 0 or less shows the same.
                    total = total / studyEvent.size();

                    if (total > 0) {

                        textView.setText((int) total + " lux");
                    }
                    else {
                        textView.setText(getString(R.string.sensor_not_available));
                    }

                    String description = "";
                    if (studyEvent.size() > 1) {
                        long timeDur = studyEvent.get(0).getTimestamp() - studyEvent.get(studyEvent.size()-1).getTimestamp();
                        long timeDurMins = TimeUnit.MINUTES.convert(timeDur,TimeUnit.MILLISECONDS);
                        description = "" + timeDurMins + " mins";

                    }

                }
            });
        }
        // Each event's value is split at whitespace and each token goes on its own line, with a
        // rule after each event: "Meal: lunch" shows as "Meal:", then "lunch".
        if (showEvent)
        {
            observeRange(this, TrackingService.getRepository(getActivity()).getStudyEvents("event",todayStart.getTime(),todayEnd.getTime()), new Observer<List<StudyEvent>>() {
                @Override
                public void onChanged(List<StudyEvent> studyEvent) {

                    TextView textView = view.findViewById(R.id.detected_events_summary);

                    StringBuffer buff = new StringBuffer();
                    for (StudyEvent event : studyEvent) {

                        StringTokenizer st = new StringTokenizer(event.getEventValue());
                        while (st.hasMoreTokens())
                            buff.append(st.nextToken()).append("\n");

                        buff.append("________________\n");
                    }

                    textView.setText(buff.toString());

                }
            });
        }

        // Registered for every range, whatever the section flags; as with light, an empty list or
        // an average of 0 or less shows "not available".
        observeRange(this, TrackingService.getRepository(getActivity()).getStudyEvents("environ_sound_max_amplitude",todayStart.getTime(),todayEnd.getTime()), new Observer<List<StudyEvent>>() {
            @Override
            public void onChanged(List<StudyEvent> studyEvent) {

                TextView textView = view.findViewById(R.id.detected_environment_temp_sound_value);

                float total = 0;
                for (StudyEvent event : studyEvent)
                    total += Float.valueOf(event.getEventValue());
                total = total / studyEvent.size();

                if (total > 0) {

                    textView.setText((int) total + " db");
                }
                else {
                    textView.setText(getString(R.string.sensor_not_available));
                }

            }
        });

        view.findViewById(R.id.detected_activities_apps).setVisibility(showApps ? View.VISIBLE : View.GONE);
        if (showApps) {
            // A fresh list fragment for each range, so labels set by the previous range's observer
            // do not carry over.
            mFragApps = FragmentAppList.newInstance();

            observeRange(this, TrackingService.getRepository(getActivity()).getStudyEvents("app_usage",todayStart.getTime(),todayEnd.getTime()), new Observer<List<StudyEvent>>() {
                @Override
                public void onChanged(List<StudyEvent> studyEvents) {

                    PackageManager pm = getContext().getPackageManager();
                    getString(R.string.app_usage);

                    // Enabled apps are stored as package names joined by "|"; an empty string
                    // gives no apps, so every event is skipped and the label and color lists stay
                    // empty.
                    String appsEnabled = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("org.valrorex.spotlight.APP_ENABLED", "");
                    StringTokenizer st = new StringTokenizer(appsEnabled, "|");
                    ArrayList<String> appList = new ArrayList<>();
                    while (st.hasMoreTokens())
                        appList.add(st.nextToken());

                    colors = new ArrayList<>();

                    long[] hours = new long[24];
                    HashMap<String, Long> appTotals = new HashMap<>();
                    HashMap<Integer, HashMap<String, Float>> appUsageByHour = new HashMap<>();
                    // Every hour starts with a 0 entry for each enabled app, so the read at
                    // usageByHour below finds a key for every app in every hour and never unboxes
                    // null.
                    for (int i = 0; i < 24; i++)
                    {
                        hours[i] = i;
                        HashMap<String, Float> usageForHour = new HashMap<>();
                        for (String app : appList)
                            usageForHour.put(app, 0f);
                        appUsageByHour.put(i, usageForHour);
                    }

                    for (StudyEvent event : studyEvents)
                    {
                        // value is "package" or "package,duration,timestamp,x,y"
                        StringTokenizer stEvent = new StringTokenizer(event.getEventValue(), ",");
                        // A value must hold at least one token, or nextToken throws; events for
                        // apps not enabled in preferences are dropped here.
                        String packageName = stEvent.nextToken();
                        if (!appList.contains(packageName))
                            continue;

                        long duration;
                        long timestamp;
                        // In the long form, duration and timestamp come from the value instead of
                        // the event, and all four fields after the package must parse as longs, or
                        // onChanged throws.
                        if (stEvent.hasMoreTokens()) {
                            duration = Long.parseLong(stEvent.nextToken());
                            timestamp = Long.parseLong(stEvent.nextToken());
                            Long.parseLong(stEvent.nextToken());
                            Long.parseLong(stEvent.nextToken());
                        }
                        else {
                            // The short form counts a fixed 30000 ms, 30 seconds, at the event's
                            // own time.
                            timestamp = event.getTimestamp();
                            duration = 30000;
                        }

                        Date dEvent = new Date(timestamp);
                        // The timestamp from the value can differ from the event's own, so a
                        // session that began before the range start is dropped here.
                        if (dEvent.before(todayStart))
                            continue;

                        // Hours from different days of a week or month range add into the same 0
                        // to 23 bucket.
                        int hour = dEvent.getHours();
                        hours[hour] = hour;

                        HashMap<String, Float> usageForHour = appUsageByHour.get(hour);
                        if (usageForHour == null) {
                            usageForHour = new HashMap<>();
                            appUsageByHour.put(hour, usageForHour);
                        }

                        // Totals are in milliseconds per package: two short-form events give 60000
                        // ms, which the label loop shows as 1 minute.
                        if (!appTotals.containsKey(packageName))
                            appTotals.put(packageName, duration);
                        else
                            appTotals.put(packageName, appTotals.get(packageName) + duration);

                        if (!usageForHour.containsKey(packageName))
                            usageForHour.put(packageName, (float) duration);
                        else
                            usageForHour.put(packageName, usageForHour.get(packageName) + duration);
                    }

                    float[][] usageByHour = new float[24][];
                    String[] appLabels = new String[appList.size()];
                    int appIdx = 0;
                    for (String packageName : appList) {

                        String appLabel;
                        try {
                            // An app that is not installed falls back to its package name as
                            // label.
                            appLabel = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            appLabel = packageName;
                        }

                        if (appTotals.containsKey(packageName)) {
                            // Minutes are truncated: 90000 ms shows as 1. The label joins name,
                            // newline, number and the minutes string with no space between the
                            // last two.
                            long totalMins = TimeUnit.MINUTES.convert(appTotals.get(packageName), TimeUnit.MILLISECONDS);
                            mFragApps.setAppLabel(packageName, appLabel + "\n" + totalMins + getString(R.string.label_mins));
                        }

                        // Labels and colors follow appList order, so the index matches the column
                        // that usageByHour fills below.
                        appLabels[appIdx++] = appLabel;
                        colors.add(AppColorGenerator.getColorForApp(getActivity(), packageName));
                    }

                    // appUsageByHour always holds keys 0 to 23, so this fills all 24 rows, each
                    // with one column per enabled app.
                    for (int i = 0; i < appUsageByHour.size(); i++) {
                        HashMap<String, Float> usageForHour = appUsageByHour.get(i);
                        usageByHour[i] = new float[usageForHour.size()];
                        for (int j = 0; j < appList.size(); j++) {
                            usageByHour[i][j] = usageForHour.get(appList.get(j));
                        }
                    }

                    // Each change puts the current list fragment into its container again, so the
                    // labels set above are shown.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.select_apps_fragment, mFragApps);
                    transaction.commit();
                }
            });
            // A second query on the same type and range feeds the hourly bar chart; it is removed
            // with the others on the next initData.
            observeRange(this, TrackingService.getRepository(getActivity()).getStudyEvents("app_usage",todayStart.getTime(),todayEnd.getTime()), new BarChartObserver(this));
        }

        view.findViewById(R.id.detected_location).setVisibility(showGeo ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.detected_activities_walking).setVisibility(getActivity().getIntent().getBooleanExtra("track_location",true)?View.VISIBLE:View.GONE);
        // The track_* extras default to true, so the activity rows stay visible unless the intent
        // turns them off.
        if (getActivity().getIntent().getBooleanExtra("track_activity",true)) {
            view.findViewById(R.id.detected_activities_walking).setVisibility(getActivity().getIntent().getBooleanExtra("track_walking",true)?View.VISIBLE:View.GONE);
            view.findViewById(R.id.detected_activities_still).setVisibility(getActivity().getIntent().getBooleanExtra("track_still",true)?View.VISIBLE:View.GONE);
        }
        else {
            view.findViewById(R.id.detected_activities_walking).setVisibility(View.GONE);
            view.findViewById(R.id.detected_activities_still).setVisibility(View.GONE);
        }

        view.findViewById(R.id.camera_upload).setVisibility(showCameraUpload?View.VISIBLE:View.GONE);

        view.findViewById(R.id.detected_events).setVisibility(showEvent?View.VISIBLE:View.GONE);
        if (showEvent) {
            view.findViewById(R.id.detected_events_action_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    TextView textField = view.findViewById(R.id.detected_events_what);
                    Spinner spinnerEvents = view.findViewById(R.id.spinner_events);
                    // Logs the selected event kind and the typed text as "kind: text", then clears
                    // both inputs for the next entry.
                    TrackingService.logEvent(getActivity(), "event", spinnerEvents.getSelectedItem() + ": " + textField.getText());
                    textField.setText("");
                    spinnerEvents.setSelection(0);

                    Snackbar.make(view.findViewById(R.id.status_list), getString(R.string.status_event_logged), Snackbar.LENGTH_SHORT).show();


                }
            });
        }


        if (showGeo) {
            // The map is set up only for studies that show geo data; setupMap then decides between
            // map and commute controls.
            setupMap();
        }

        if (showCommute) {

            final TextView tvCommuteInfo = view.findViewById(R.id.commute_info);
            if (tvCommuteInfo != null) {

                // Only the string callback updates the view; the int callback leaves it unchanged.
                StudySummary.getLastCommuteTime(getActivity(),this, todayStart.getTime(), todayEnd.getTime(), new StudySummary.StudySummaryListener() {
                    @Override
                    public void handleResult(int result) {

                    }

                    @Override
                    public void handleResult(String result) {

                        tvCommuteInfo.setText(result);
                    }
                });
            }
        }



    }


    private void setupMap ()
    {
        // In commute mode the geo controls replace the map, and no map data is loaded.
        if (!showCommute) {
            view.findViewById(R.id.mapbox).setVisibility(View.VISIBLE);
            view.findViewById(R.id.geocontrols).setVisibility(View.GONE);

            if (mapFragment == null)
            {
                // MapFragment is a platform fragment, so it is found through the activity's
                // platform fragment manager, not the support one; if it is not there, nothing is
                // drawn.
                mapFragment = ((MapFragment) getActivity().getFragmentManager()
                        .findFragmentById(R.id.map));

                if (mapFragment != null) {
                    // Map data is loaded only once the map view has been laid out, because fitting
                    // the camera to bounds needs a measured size. The listener removes itself at the
                    // first layout pass; later ranges call updateMapData below.
                    mapFragment.getView().getViewTreeObserver()
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    updateMapData();

                                }
                            });
                }
            }
            else
            {
                // Once the map fragment is known, it has already been laid out, so data loads
                // right away.
                updateMapData();
            }
        }
        else
        {
            view.findViewById(R.id.geocontrols).setVisibility(View.VISIBLE);
            view.findViewById(R.id.mapbox).setVisibility(View.GONE);
        }

    }

    private void updateMapData ()
    {
        // Each call asks for the map again and sets the click listeners on it again; the geo
        // observer is added only when mapSetup is still false.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {

                mGoogleMap = googleMap;

                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                mGoogleMap.setOnCircleClickListener(new GoogleMap.OnCircleClickListener() {
                    @Override
                    public void onCircleClick(Circle circle) {

                        // The tag holds the event timestamp set when the circle was drawn; a click
                        // adds a marker showing that time of day.
                        long ts = (long) circle.getTag();
                        Date d= new Date(ts);

                        String title = SimpleDateFormat.getTimeInstance().format(d);
                        Marker markerTs = googleMap.addMarker(new MarkerOptions().position(circle.getCenter())
                                .title(title));
                        markerTs.showInfoWindow();
                    }
                });

                mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        // A click hides the marker. Returning false lets the map's default click
                        // handling go on after that.
                        marker.setVisible(false);
                        return false;
                    }
                });

                //setup map with current data

                if (!mapSetup && showGeo) {

                    mapSetup = true;
                    // Observed with this fragment as owner, so the observer goes when the fragment does.
                    observeRange(FragmentStudyConfig.this, TrackingService.getRepository(getActivity()).getStudyEvents("geo_logging", todayStart.getTime(), todayEnd.getTime()), new Observer<List<StudyEvent>>() {
                        @Override
                        public void onChanged(final List<StudyEvent> studyEvents) {
                            // Each update redraws from scratch, so circles, markers and path from
                            // the previous data are removed.
                            mGoogleMap.clear();
                            if (studyEvents.size() > 0) {

                                final LatLngBounds.Builder builder = LatLngBounds.builder();
                                final PolylineOptions polylineCourseFull = new PolylineOptions();
                                polylineCourseFull.color(getResources().getColor(R.color.map_circle_color));

                                boolean hasGoodFix = false;

                                Location lastLocation = null;
                                Location newLocation = null;

                                float totalDist = 0;

                                for (StudyEvent event: studyEvents) {


                                    newLocation = new Location("");
                                    // Each value must be "latitude,longitude,accuracy", all
                                    // parsing as numbers, or onChanged throws.
                                    String[] coords = event.getEventValue().split(",");
                                    newLocation.setLatitude(Double.parseDouble(coords[0]));
                                    newLocation.setLongitude(Double.parseDouble(coords[1]));

                                    float accuracy = Float.parseFloat(coords[2]);

                                    // Only fixes with accuracy below 20 join the bounds, the path
                                    // and the distance, and get a circle whose radius is that
                                    // accuracy in meters.
                                    if (accuracy < 20) {

                                        hasGoodFix = true;


                                        Date dateEvent = new Date(event.getTimestamp());
                                        String timetag = dateEvent.toString();

                                        LatLng lastLoc = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
                                        builder.include(lastLoc);
                                        polylineCourseFull.add(lastLoc);

                                        if (lastLocation != null)
                                            totalDist += lastLocation.distanceTo(newLocation);

                                        if (mGoogleMap != null) {

                                            Circle c = mGoogleMap.addCircle(new CircleOptions()
                                                    .center(lastLoc).radius(accuracy)
                                                    .strokeColor(getResources().getColor(R.color.map_circle_color))
                                                    .fillColor(getResources().getColor(R.color.map_circle_color)));
                                            c.setTag(event.getTimestamp());
                                            c.setClickable(true);

                                        }
                                        lastLocation = newLocation;


                                    }
                                }

                                // The path is added even when no fix passed the accuracy check, in
                                // which case it has no points.
                                mGoogleMap.addPolyline(polylineCourseFull);

                                if (hasGoodFix) {
                                    // The camera moves after 1500 ms, and only if the fragment is
                                    // still attached and the data panel is showing.
                                    mHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (isAttached && view.findViewById(R.id.view_data).getVisibility() != View.GONE && studyEvents != null && studyEvents.size() > 0) {
                                                //wait for map ready
                                                LatLngBounds lBounds = builder.build();

                                                int displayWidth = getResources().getDisplayMetrics().widthPixels;

                                                // Padding is 32% of the screen width: on a 1080 px
                                                // wide display it is 345 px.
                                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(lBounds, displayWidth, getResources().getDisplayMetrics().heightPixels, (int) (displayWidth * 0.32));

                                                mGoogleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                                                    @Override
                                                    public void onFinish() {
                                                        // After the fit, the camera zooms out two levels
                                                        // around the center of the bounds, so the whole path
                                                        // shows with a margin.
                                                        float zoomLevel = mGoogleMap.getCameraPosition().zoom - 2;
                                                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(lBounds.getCenter(), zoomLevel);

                                                        mGoogleMap.moveCamera(cu);

                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }
                                                });
                                            }
                                        }
                                    }, 1500);
                                }

                                String distLabel = "";
                                if (UnitLocale.getDefault() == UnitLocale.Metric) {
                                    // Metric shows whole meters below 1000 and whole kilometers
                                    // above, truncated: 2850 m shows as "2" followed by the km
                                    // label, with no space between.
                                    if (totalDist < 1000)
                                        distLabel = (int) (totalDist) + " " + getString(R.string.label_meters);
                                    else
                                        distLabel = (int) (totalDist) / 1000 + getString(R.string.label_km);
                                } else {
                                    // Other unit systems show miles with two decimals, from
                                    // UnitLocale's conversion of the meter total.
                                    double miles = UnitLocale.getDefault().getMiles(totalDist);
                                    distLabel = String.format("%.2f", miles) + " " + getString(R.string.label_miles);


                                }

                                TextView locationInfo = view.findViewById(R.id.location_info);
                                locationInfo.setText(distLabel);

                            }


                        }
                    });


                }


            }
        });


    }

    private void showData ()
    {
        // Opens the results screen for the same study id.
        Intent intent = new Intent(getActivity(), StudyResultsActivity.class);
        intent.putExtra("studyId",studyId);
        startActivity(intent);

    }

    private boolean checkForAppsPermission (Context context)
    {

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted; any other mode, MODE_DEFAULT included, prompts in
        // enableUsageTracking.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private void enableUsageTracking ()
    {
        // The dialog only opens the usage-access settings screen; the permission is checked again
        // the next time initUI or setStudyEnabled runs.
        if (!checkForAppsPermission(getActivity()))
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.prompt_app_usage_permission)).setPositiveButton(R.string.ok_pf, dialogClickListener)
                    .setNegativeButton(R.string.cancel_pf, dialogClickListener).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Cleared so the next updateMapData observes the range for the map again.
        mapSetup = false;

        // Home and work lines show only when their preference key exists; with neither set, the
        // text is empty.
        TextView tvWaypoints = view.findViewById(R.id.waypoints_info);
        StringBuffer buff = new StringBuffer();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (pref.contains("geo-home-address"))
            buff.append(getString(R.string.home)).append(": ").append(pref.getString("geo-home-address","")).append("\n\n");
        if (pref.contains("geo-work-address"))
            buff.append(getString(R.string.work)).append(": ").append(pref.getString("geo-work-address",""));

        tvWaypoints.setText(buff.toString());

    }

    public void resetStudy ()
    {
    }


    public void startStudy ()
    {
        // Starts the tracking service in the foreground with the start action and the study id.
        Intent intent = new Intent(getActivity(), TrackingService.class);
        intent.setAction("starttrack");
        intent.putExtra("studyid",studyId);

        ContextCompat.startForegroundService(getActivity(),intent);
    }

    /**
     * Sends any action string to the tracking service as a foreground start, with the study id
     * attached.
     */
    public void sendAction (String action)
    {
        Intent intent = new Intent(getActivity(), TrackingService.class);
        intent.setAction(action);
        intent.putExtra("studyid",studyId);

        ContextCompat.startForegroundService(getActivity(),intent);
    }

    public void stopStudy ()
    {
        Intent intent = new Intent(getActivity(), TrackingService.class);
        intent.setAction("stoptrack");
        intent.putExtra("studyid",studyId);

        // The stop request uses a plain startService; the flag is then cleared and the get-started
        // panel shown again.
        getActivity().startService(intent);


        setStudyEnabled(false);
        view.findViewById(R.id.view_get_started).setVisibility(View.VISIBLE);
        view.findViewById(R.id.view_data).setVisibility(View.GONE);
    }

    private boolean isStudyEnabled ()
    {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        // The key ends with the study id, so each study keeps its own enabled flag.
        return prefs.getBoolean("org.valrorex.spotlight.ACTIVITY_UPDATES_REQUESTED_" + studyId, false);
    }

    private void setStudyEnabled (boolean isEnabled)
    {
        // commit writes synchronously, so a later isStudyEnabled already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putBoolean("org.valrorex.spotlight.ACTIVITY_UPDATES_REQUESTED_" + studyId,
                        isEnabled)
                .commit();

        // Changes the listing held by the application, so studyListing must have been found for
        // this id in initUI. Apps take precedence: when trackApps is set, the location check is
        // skipped.
        studyListing.isEnabled = isEnabled;

        if (studyListing.isEnabled) {
            if (studyListing.trackApps) {
                enableUsageTracking();
            }
            else if (studyListing.trackGeo) {
                //check permissions
                PermissionManager.checkLocationPermissions(getActivity(), REQUEST_LOCATION_PERMISSIONS);
            }
        }

    }

    /**
     * Request codes passed with the audio and location permission requests in this fragment.
     */
    private int REQUEST_RECORD_AUDIO = 1234;
    private int REQUEST_LOCATION_PERMISSIONS = 9871;

    private boolean checkEnvironPermissions() {

        // Returns true only when RECORD_AUDIO is already granted; otherwise it starts the request
        // and returns false.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);

            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Returns the list fragment of the latest range, or null if apps were never shown.
     */
    public FragmentAppList getAppListFragment() {
        return mFragApps;
    }
}
