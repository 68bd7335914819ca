package org.valrorex.spotlight;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's own usage measurements, in place of the CleanInsights SDK (not served, and its server can't be
 * had): they are counted here and kept in a file of the app's; nothing is sent anywhere.
 */
public class CleanInsightsManager {

    private static final String TAG = "CleanInsights";

    private File mStore;
    private JSONObject mMeasurements = new JSONObject();

    /**
     * Loads the measurements kept so far and counts this start of the app.
     */
    public void initMeasurement(Context context) {
        // mStore is set before reading, so persistMeasurements can still write even if the read
        // below fails.
        mStore = new File(context.getFilesDir(), "cleaninsights.json");
        try {
            if (mStore.exists())
                mMeasurements = new JSONObject(new String(Files.readAllBytes(mStore.toPath()), StandardCharsets.UTF_8));
            // optInt gives 0 for a missing key, so the first start stores 1.
            mMeasurements.put("app_starts", mMeasurements.optInt("app_starts") + 1);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "could not read the measurements", e);
        }
    }

    /**
     * Writes the measurements to the app's file.
     */
    public void persistMeasurements() {
        // Before initMeasurement there is no file to write to, so nothing is kept.
        if (mStore == null)
            return;
        try {
            // The whole file is replaced with the current JSON on every call.
            Files.write(mStore.toPath(), mMeasurements.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "could not keep the measurements", e);
        }
    }
}
