package org.valrorex.spotlight.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amplifyframework.core.Amplify;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.valrorex.spotlight.model.StudyEvent;
import org.valrorex.spotlight.service.TrackingService;

/**
 * A study's report: its events as the CSV lines that the report upload sends. The report file itself is written and
 * uploaded to S3 with Amplify Storage by getAndSendReport (UploadWorker calls it).
 */
public class StudyResultsActivity extends AppCompatActivity {

    private static final String TAG = "StudyResultsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String studyId = getIntent().getStringExtra("studyId");
        setTitle(studyId);

        TextView report = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(report);
        setContentView(scroll);

        // The range 0 to Long.MAX_VALUE takes all of the study's events. The activity is the
        // lifecycle owner, so the text is redrawn each time the events change, and observing stops
        // when the activity is destroyed.
        TrackingService.getRepository(this).getStudyEvents(studyId, 0, Long.MAX_VALUE)
                .observe(this, events -> report.setText(toCsv(events)));
    }

    /**
     * The path of a new report file among the app's files, named for the time it is made.
     */
    public static String getReportFileName(Context context) {
        // Locale.US keeps the digits in the name ASCII whatever the device language. The name is
        // precise only to the second, so two reports made in the same second get the same path.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        return new File(context.getFilesDir(), "spotlight-report-" + time + ".csv").getAbsolutePath();
    }

    /**
     * Writes the events as CSV to the path, then uploads the file with Amplify Storage under the file's name, logs how
     * that went and, when the upload failed, throws.
     */
    public static void getAndSendReport(Context context, String path, List<StudyEvent> events) {
        File file = new File(path);
        // FileOutputStream truncates any file already at the path. UTF-8 is set explicitly so the
        // bytes do not depend on the device charset.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(toCsv(events));
        } catch (IOException e) {
            // When the write fails, the upload is never tried.
            throw new UncheckedIOException(e);
        }

        // The Amplify callbacks complete this future. The caller stays blocked until one of them
        // fires, so this method must run off the main thread.
        SettableFuture<Void> uploaded = SettableFuture.create();
        Amplify.Storage.uploadFile(file.getName(), file,
                result -> { Log.i(TAG, "Report uploaded: " + result.getKey()); uploaded.set(null); },
                error -> { Log.e(TAG, "Report upload failed: " + file.getName(), error); uploaded.setException(error); });
        // A failed upload comes out of getUnchecked as an unchecked exception wrapping the Amplify
        // error.
        Futures.getUnchecked(uploaded);
    }

    /**
     * A header, then one line per event: study id, timestamp and value.
     */
    static String toCsv(List<StudyEvent> events) {
        // The header is always written, so an empty list gives just this one line.
        StringBuilder csv = new StringBuilder("study_id,timestamp,value\n");
        for (StudyEvent event : events)
            csv.append(quote(event.getStudyId())).append(',').append(event.getTimestamp()).append(',')
                    .append(quote(event.getEventValue())).append('\n');
        return csv.toString();
    }

    // A value that holds a comma (a location's "lat,lon,accuracy") is quoted, its own quotes doubled.
    private static String quote(String value) {
        if (value == null)
            return "";
        // Only a comma triggers quoting. For example 1.5,2.5,10 becomes "1.5,2.5,10", and a,"b
        // becomes "a,""b".
        return value.contains(",") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }
}
