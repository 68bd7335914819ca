/*
 * Loads study listings from per-language JSON assets, relays study commands to TrackingService as
 * intent actions, and schedules two daily repeating alarms that start AlarmIntentService. Study
 * data is cached in mStudyMap and rebuilt by initializeData whenever the default locale's language
 * changes; getStudies and getStudy call it before every read. onCreate loads the data,
 * re-registers alarms only when the "serviceRunning" preference is set, then starts measurement.
 * Both alarm methods share alarmMgr, and each keeps its own PendingIntent so rescheduling can
 * cancel the previous one.
 */
package org.valrorex.spotlight

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.content.ContextCompat

import java.io.IOException
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject
import org.valrorex.spotlight.model.StudyListing
import org.valrorex.spotlight.security.PreferencesSettings
import org.valrorex.spotlight.service.AlarmIntentService
import org.valrorex.spotlight.service.TrackingService

class SpotlightApp : Application() {

    /**
     * Language code the cached map was built for; null until the first load, which forces a build.
     */
    private var mLastLang: String? = null

    val mCleanInsights = CleanInsightsManager()

    val cleanInsights: CleanInsightsManager
        get() = mCleanInsights

    /**
     * Null means the map must be rebuilt. Keyed by study id, so a later JSON entry with a
     * duplicate id replaces the earlier one.
     */
    private var mStudyMap: HashMap<String, StudyListing>? = null

    override fun onCreate() {
        super.onCreate()

        initializeData()

        // Alarms are registered here only when the stored flag is true; otherwise none are
        // scheduled at startup.
        if (PreferencesSettings.getPrefBool(this, "serviceRunning"))
            updateAlarms()

        cleanInsights.initMeasurement(this)


    }

    /**
     * Wake-up runs first because it always fetches alarmMgr, which setInsightAlarm then reuses.
     */
    fun updateAlarms () {
        setWakeupAlarm()
        setInsightAlarm()
    }

    /**
     * Commands reach TrackingService as the intent action plus an optional "studyid" extra;
     * startForegroundService lets this work while the app is in the background.
     */
    fun startStudy(studyId: String?) {
        val intent = Intent(this, TrackingService::class.java)
        intent.action = "starttrack"
        intent.putExtra("studyid", studyId)
        ContextCompat.startForegroundService(this@SpotlightApp, intent)
    }

    fun startEnabledStudies() {

        val intent = Intent(this, TrackingService::class.java)
        intent.action = "startenabledstudies"
        ContextCompat.startForegroundService(this@SpotlightApp, intent)

    }

    fun stopStudy(studyId: String?) {

        val intent = Intent(this, TrackingService::class.java)
        intent.action = "stoptrack"
        intent.putExtra("studyid", studyId)
        ContextCompat.startForegroundService(this@SpotlightApp, intent)

    }

    fun updateServicePrefs() {

        val intent = Intent(this, TrackingService::class.java)
        intent.action = "updateprefs"
        ContextCompat.startForegroundService(this@SpotlightApp, intent)

    }

    /**
     * Sends "stoptrack" with no "studyid" extra through a plain startService, then asks the system
     * to stop the service.
     */
    fun stopService() {

        val intent = Intent(this, TrackingService::class.java)
        intent.action = "stoptrack"
        startService(intent)
        stopService(intent)


    }

    /**
     * Query the SharedPreferences to determine if we've previously requested activity updates.
     */
    private val updatesRequestedState: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("org.valrorex.spotlight.ACTIVITY_UPDATES_REQUESTED", false)

    /**
     * With enabledOnly the result is a new filtered list. Otherwise it is the map's values view
     * rather than a copy. Either way the order is HashMap iteration order, not the study "order"
     * field.
     */
    fun getStudies(enabledOnly: Boolean):Collection <StudyListing> {
        initializeData()

        if (enabledOnly)
        {
            val listStudyEnabled = ArrayList<StudyListing>()

            for (study in mStudyMap!!.values)
                if (study.isEnabled)
                    listStudyEnabled.add(study)

            return listStudyEnabled

        }
        else
            return mStudyMap!!.values
    }

    /**
     * Returns null for an unknown id.
     */
    fun getStudy(studyId: String): StudyListing? {
        initializeData()

        return mStudyMap!![studyId]

    }
    /**
     * Synchronized so two callers cannot build the map at the same time.
     */
    @Synchronized
    private fun initializeData() {

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val curLang = Locale.getDefault().language

        // For example, a switch from "en" to "de" drops the cache, so the block below reloads from
        // the "de" folder.
        if ((mLastLang == null)||(curLang != mLastLang)) {
            mStudyMap = null
            mLastLang = curLang
        }
        if (mStudyMap == null) {

            mStudyMap = HashMap<String,StudyListing>()

            try {

                var jsonFile = "studies/$mLastLang/studies.json"

                // A language with no studies.json of its own, for example "fr", falls back to the
                // English file.
                if (!doesAssetExist(jsonFile))
                    jsonFile = "studies/en/studies.json" //default language

                val obj = JSONObject(loadStringFromAsset(jsonFile))
                val m_jArry = obj.getJSONArray("studies")

                // Every key read below except "order" is required. A missing one throws
                // JSONException, which stops the loop; studies added before it stay in the map,
                // and the map is not rebuilt until the language changes.
                for (i in 0 until m_jArry.length()) {
                    val jo_inside = m_jArry.getJSONObject(i)
                    val name_study_search = jo_inside.getString("id")
                    val name_study = jo_inside.getString("name")
                    val description_study = jo_inside.getString("description")
                    val icon_study = jo_inside.getString("icon")

                    val geo = jo_inside.getBoolean("geo")
                    val apps = jo_inside.getBoolean("apps")
                    val activities = jo_inside.getBoolean("activities")
                    val env = jo_inside.getBoolean("environment")
                    val event = jo_inside.getBoolean("event")
                    val commute = jo_inside.getBoolean("commute")
                    val time = jo_inside.getBoolean("time")
                    val cameraUpload = jo_inside.getBoolean("camera upload")
                    val voiceUpload = jo_inside.getBoolean("voice upload")

                    val sItem = StudyListing(
                            name_study_search,
                            name_study,
                            description_study,
                            icon_study,
                            geo,
                            activities,
                            apps,
                            env,
                            event,
                            commute,
                            time,
                            cameraUpload,
                            voiceUpload
                    )

                    // "order" is optional; without it the listing keeps whatever order
                    // StudyListing sets by default.
                    if (jo_inside.has("order")) {

                        sItem.order = jo_inside.getInt("order")

                    }

                    // Enabled state is not in the JSON: it comes from a per-study preference whose
                    // key ends with the study id, defaulting to false.
                    sItem.isEnabled = prefs.getBoolean("org.valrorex.spotlight.ACTIVITY_UPDATES_REQUESTED_" + name_study_search, false)
                    mStudyMap!![sItem.id] = sItem;
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }


    }

    /**
     * Measurements are saved on low memory as well as in onTerminate.
     */
    override fun onLowMemory() {

        super.onLowMemory()

        cleanInsights.persistMeasurements()
    }

    override fun onTerminate() {
        super.onTerminate()

        cleanInsights.persistMeasurements()

    }

    /**
     * These are per-process fields, so after a restart the cancel steps are skipped. The rebuilt
     * PendingIntent has the same request code and intent, and setRepeating replaces any existing
     * alarm for an equal PendingIntent.
     */
    private var alarmMgr: AlarmManager? = null
    private var alarmIntentStartOfDay: PendingIntent? = null
    private var alarmIntentInsights: PendingIntent? = null
    /**
     * The two codes must differ: both intents target AlarmIntentService, and extras do not count
     * when PendingIntents are matched, so a shared code would make one alarm overwrite the other.
     */
    private val REQUEST_CODE_WAKE_UP = 9009
    private val REQUEST_CODE_INSIGHTS = 9010

    /**
     * Existence is tested by opening the asset. Only IOException is caught, so a null path throws
     * NullPointerException.
     */
    fun doesAssetExist(path: String?): Boolean {

        try {
            val `is` = assets.open(path!!)
            `is`.available()
            `is`.close()
            return true

        } catch (e: IOException) {

            return false

        }

    }

    /**
     * Reads available() bytes in a single read and decodes them as UTF-8. Returns null when the
     * asset cannot be opened or read.
     */
    fun loadStringFromAsset (path : String?) : String? {

        var json: String? = null
        try {
            val `is` = assets.open(path!!)
            val size = `is`.available()

            val buffer = ByteArray(size)

            `is`.read(buffer)

            `is`.close()
            json = String(buffer, Charsets.UTF_8)


        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

        return json

    }

    fun setWakeupAlarm() {

        alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (alarmIntentStartOfDay != null) {

            // Cancel alarms
            alarmMgr!!.cancel(alarmIntentStartOfDay)

        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val timeday = prefs.getString("pref_start_time", "6:00")
        var hour = 0
        var minute = 1

        // Accepts both "6:30" and "6.30".
        val separator = if (timeday!!.contains(".")) {
            "."
        } else {
            ":"
        }

        val timeA = timeday.split(separator).toTypedArray()
        // With fewer than two parts, hour 0 and minute 1 are kept. A parse failure keeps whatever
        // was assigned before it; "7:xx" gives hour 5, minute 1.
        if (timeA.size >= 2) {
            try {
                // Subtracting 2 aims the wake-up two hours before the configured start. A start
                // before 2:00 gives a negative hour, which a lenient Calendar rolls back into the
                // previous day. For example, "1:30" becomes hour -1, minute 30, which is 23:30
                // yesterday, which the loop below moves on to the next 23:30.
                hour = Integer.parseInt(timeA[0]) - 2
                minute = Integer.parseInt(timeA[1])
            } catch (e: Exception) {
                Log.d(this.javaClass.name, "error parsing day start", e)
            }

        }

        val warmup = Intent(this, AlarmIntentService::class.java)
        // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent for this request code instead
        // of creating a second one.
        alarmIntentStartOfDay = PendingIntent.getService(this, REQUEST_CODE_WAKE_UP, warmup, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


        // Set the alarm two hours before the configured start of the day
        val calendar = Calendar.getInstance()
        // Only the hour and minute are replaced, so seconds and milliseconds stay from the current
        // time. A moment that has already passed moves on by a day, so the first trigger is the next one.
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        while (calendar.timeInMillis <= System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_MONTH, 1)

        // RTC_WAKEUP uses wall-clock time and wakes the device. The default "6:00" repeats daily
        // at 4:00.
        alarmMgr!!.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY, alarmIntentStartOfDay)

    }

    fun setInsightAlarm() {

        // Reuses the manager when setWakeupAlarm has already fetched it.
        if (alarmMgr == null)
            alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (alarmIntentInsights != null) {

            // Cancel alarms
            alarmMgr!!.cancel(alarmIntentInsights)

        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val timeday = prefs.getString("pref_insight_time", "8:00")
        // Used when parsing fails. No offset is applied here, so the default "8:00" fires at 8:00
        // itself.
        var hour = 8
        var minute = 1

        val separator = if (timeday!!.contains(".")) {
            "."
        } else {
            ":"
        }

        val timeA = timeday.split(separator).toTypedArray()
        if (timeA.size >= 2) {
            try {
                hour = Integer.parseInt(timeA[0])
                minute = Integer.parseInt(timeA[1])
            } catch (e: Exception) {
                Log.d(this.javaClass.name, "error parsing insight time", e)
            }

        }

        val insightIntent = Intent(this, AlarmIntentService::class.java)
        // This extra is the only difference from the wake-up intent that AlarmIntentService can
        // see.
        insightIntent.putExtra("isInsightTime", true)

        alarmIntentInsights = PendingIntent.getService(this, REQUEST_CODE_INSIGHTS, insightIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Set the alarm
        val calendar = Calendar.getInstance()
        // Same scheduling as the wake-up alarm: only hour and minute are replaced, and a time that
        // has already passed today moves to tomorrow.
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        while (calendar.timeInMillis <= System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_MONTH, 1)

        alarmMgr!!.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY, alarmIntentInsights)

    }


}
