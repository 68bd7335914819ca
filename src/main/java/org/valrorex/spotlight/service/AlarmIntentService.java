package org.valrorex.spotlight.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts the TrackingService in the foreground when an alarm fires.
 */
public class AlarmIntentService extends IntentService {

    public AlarmIntentService() {
        super("AlarmIntentService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent alarmIntent) {

        Intent intent = new Intent(this, TrackingService.class);

        // Only a true isInsightTime extra is forwarded; the action is set as well, so
        // TrackingService can tell it apart from a normal start.
        if (alarmIntent.hasExtra("isInsightTime"))
        {
            if (alarmIntent.getBooleanExtra("isInsightTime",false))
            {
                intent.putExtra("isInsightTime",true);
                intent.setAction("isInsightTime");
            }
        }

        // Starts the service as a foreground service, which TrackingService must promote itself to
        // shortly after.
        ContextCompat.startForegroundService(this, intent);
    }

}
