package org.valrorex.spotlight.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.logging.AndroidLoggingPlugin;
import com.amplifyframework.logging.LogLevel;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Calendar;
import java.util.List;

import org.valrorex.spotlight.model.StudyEvent;
import org.valrorex.spotlight.model.StudyRepository;
import org.valrorex.spotlight.ui.StudyResultsActivity;

/**
 * Reads the contents of the local StudyEvent db and uploads as CSV to S3
 */
public class UploadWorker extends ListenableWorker {

    Context mContext;

    /**
     * Create a new UploadWorker that gathers the recent data and prepares it to be uploaded as a CSV to S3
     */
    public UploadWorker(Context context, WorkerParameters workerParams) {
        super(context,workerParams);
        mContext = context;

        // Runs each time a worker is created. A failure here is only logged, and the upload still
        // goes ahead.
        try {

            Amplify.addPlugin(new AndroidLoggingPlugin(LogLevel.VERBOSE));
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.addPlugin(new AWSS3StoragePlugin());

            Amplify.configure(mContext);

            Log.i("Amplify", "Initialized Amplify");
        } catch (AmplifyException error) {
            Log.e("Amplify", "Could not initialize Amplify", error);
        }

    }


    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {

        //check timing for last upload
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Report covers the time since the last upload, or the last day if there was none
        Calendar current = Calendar.getInstance();

        long timeLast;

        long timeCurrent = current.getTimeInMillis();

        // The window runs from the last upload to now. With no earlier upload it covers the past
        // 24 hours.
        if (settings.contains("pref_last_upload")) {
            timeLast = settings.getLong("pref_last_upload", 0L);

            current.setTimeInMillis(timeLast);
        }
        else{
            //no previous upload - only do the last day
            current.add(Calendar.DAY_OF_MONTH, -1);
            timeLast = current.getTimeInMillis();
        }


        StudyRepository repository = new StudyRepository(mContext);

        ListenableFuture<List<StudyEvent>> studyFuture = repository.getStudyEventsFuture(timeLast,timeCurrent);

        return Futures
                .transform(studyFuture,
                        input -> {
                            // Generate result
                            String csvPath = StudyResultsActivity.getReportFileName(mContext);

                            // Any exception thrown here fails the future and the work, and the
                            // timestamp is saved only once the report is sent, so the next run
                            // covers this window again.
                            StudyResultsActivity.getAndSendReport(mContext,csvPath,input);
                            settings.edit().putLong("pref_last_upload", timeCurrent ).apply();

                            return Result.success();
                        }, getBackgroundExecutor());

    }



}
