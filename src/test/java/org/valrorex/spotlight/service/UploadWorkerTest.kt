/*
 * Runs the report upload from logged events to a stored object: events go in through
 * TrackingService's repository, UploadWorker is enqueued through WorkManager, and the object is
 * read back from an S3 server on a local port. The server's address goes into the "s3.endpoint"
 * system property and into the s3 client, which the test uses to create the "study-reports" bucket
 * and read objects. work() waits for the work to finish. outcome(n) waits for the n-th line under
 * the StudyResultsActivity tag; on success its message names the uploaded key, and on failure its
 * throwable carries the error. After each test the WorkManager and AppInitializer singletons are
 * cleared by reflection, so the next startApp builds new ones.
 */
package org.valrorex.spotlight.service

import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import aws.sdk.kotlin.services.s3.createBucket
import aws.sdk.kotlin.services.s3.listObjectsV2
import aws.sdk.kotlin.services.s3.model.GetObjectRequest
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.content.decodeToString
import com.amplifyframework.storage.StorageException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.valrorex.spotlight.example.s3Client
import org.valrorex.spotlight.model.AppTestCase
import org.valrorex.spotlight.model.StudyEvent
import org.valrorex.spotlight.stub.S3StandIn

// The insight alarm's report upload, through WorkManager, UploadWorker and Amplify Storage to the S3 stand-in.
class UploadWorkerTest : AppTestCase() {
    /**
     * Port 0 lets the server pick a free port, which is read back as server.port.
     */
    private val server = S3StandIn(0).start()
    /**
     * Set while the fields are initialized, so it is in place before startApp or any upload reads
     * it.
     */
    private val endpoint = "http://localhost:${server.port}".also { System.setProperty("s3.endpoint", it) }
    private val s3 = s3Client(endpoint)
    /**
     * Event times are offsets from this moment; hour is in milliseconds.
     */
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    // As at the app's start on a phone, in a process named for its package, the manifest's InitializationProvider starts
    // WorkManager (Robolectric creates providers only when asked to); its singletons go with the test, as with the process.
    @Before fun startApp() {
        app.applicationInfo.processName = app.packageName
        Robolectric.setupContentProvider(InitializationProvider::class.java, "org.valrorex.spotlight.androidx-startup")
    }

    @After fun stop() {
        s3.close(); server.stop(); System.clearProperty("s3.endpoint")
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
                AppInitializer::class.java to "sInstance"))
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    private fun log(vararg events: Pair<String, Long>) {
        for ((value, time) in events) TrackingService.getRepository(app).insert(StudyEvent("steps", time, value))
        events("steps") // the writes are done
    }

    /** The n-th log line of the report upload, once the work has run that far. */
    private fun outcome(n: Int): ShadowLog.LogItem {
        // Up to 1200 rounds of 50 ms, about a minute, idling the main looper each round so
        // callbacks posted to it can run.
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowLog.getLogsForTag("StudyResultsActivity").getOrNull(n)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no upload")
    }

    private fun read(key: String) = runBlocking {
        s3.getObject(GetObjectRequest { bucket = "study-reports"; this.key = key }) { it.body!!.decodeToString() }
    }

    /** Runs the upload worker and waits until its work is done. */
    private fun work() {
        val request = OneTimeWorkRequest.from(UploadWorker::class.java)
        WorkManager.getInstance(app).enqueue(request)
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idle()
            // The state is read after each idle. isFinished is true for succeeded, failed and
            // cancelled work alike.
            if (WorkManager.getInstance(app).getWorkInfoById(request.id).get().state.isFinished) return
            Thread.sleep(50)
        }
        throw AssertionError("work not done")
    }

    /** The values in the report that the n-th upload of the test sent. */
    private fun upload(n: Int): List<String> {
        work()
        val report = read(outcome(n).msg.removePrefix("Report uploaded: "))
        // Drops the header line and the empty line after the last newline, and takes the text
        // after each row's last comma, so "steps,<time>,12" yields "12".
        return report.lines().drop(1).filter { it.isNotEmpty() }.map { it.substringAfterLast(',') }
    }

    @Test fun insightAlarmUploadsTheReport() = runBlocking {
        s3.createBucket { bucket = "study-reports" }
        TrackingService.getRepository(app).insert(StudyEvent("geo_logging", now - 2 * hour, "52.5,13.4,8.0"))
        log("12" to now - hour)
        val alarm = Intent(app, AlarmIntentService::class.java).putExtra("isInsightTime", true)
        Robolectric.buildIntentService(AlarmIntentService::class.java, alarm).create().handleIntent()
        deliverNext()

        val key = outcome(0).msg.removePrefix("Report uploaded: ")
        // The bucket holds exactly one object: the one whose key the log line names.
        assertEquals(listOf(key), s3.listObjectsV2 { bucket = "study-reports" }.contents?.map { it.key })
        // Rows come newest first, and the location value, which contains commas, is quoted.
        assertEquals("study_id,timestamp,value\nsteps,${now - hour},12\ngeo_logging,${now - 2 * hour},\"52.5,13.4,8.0\"\n", read(key))
    }

    @Test fun reportCoversTheTimeSinceTheLastUploadOrElseTheLastDay() = runBlocking {
        s3.createBucket { bucket = "study-reports" }
        // No upload has happened yet, so the report covers the last day: "day" at 20 hours back is
        // in it, while "old" at 30 hours back is not.
        log("old" to now - 30 * hour, "day" to now - 20 * hour)
        assertEquals(listOf("day"), upload(0))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // A successful upload stores its time, which is at least the test's start time.
        assertTrue(prefs.getLong("pref_last_upload", 0) >= now)

        log("new" to System.currentTimeMillis())
        // The second upload covers the time since the first, so it holds the new event alone.
        assertEquals(listOf("new"), upload(1))

        // Moving the last upload 40 hours back brings all three events into the report, newest
        // first.
        prefs.edit().putLong("pref_last_upload", now - 40 * hour).apply()
        assertEquals(listOf("new", "day", "old"), upload(2))
    }

    @Test fun failedUploadIsReportedThroughTheErrorCallbackAndSentAgainNextTime() = runBlocking {
        log("12" to now - hour) // no bucket: S3 answers NoSuchBucket
        work()
        val error = outcome(0).throwable as StorageException
        assertEquals("NoSuchBucket", (error.cause as S3Exception).sdkErrorMetadata.errorCode)
        // The last upload time is not written on failure, which is why the next upload still
        // includes "12".
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("pref_last_upload"))

        s3.createBucket { bucket = "study-reports" }
        assertEquals(listOf("12"), upload(1))
    }
}
