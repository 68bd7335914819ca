package org.valrorex.spotlight.model;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.TimeUnit;

import org.valrorex.spotlight.R;
import org.valrorex.spotlight.service.TrackingService;

/**
 * Summaries of a study's events for the study screen.
 */
public class StudySummary {

    /**
     * Results come on the main thread, where LiveData observers run.
     */
    public interface StudySummaryListener {
        void handleResult(int result);

        void handleResult(String result);
    }

    /**
     * Observes the "commute" events (each a duration in milliseconds) from start to end and hands the last one
     * logged to the listener as text, e.g. "Last commute: 45 mins", or "not available" when there is none.
     */
    public static void getLastCommuteTime(Context context, LifecycleOwner owner, long start, long end, StudySummaryListener listener) {
        // Observes for as long as owner is active, so the listener is called again for every
        // change to the commute rows, not only once.
        TrackingService.getRepository(context).getStudyEvents("commute", start, end).observe(owner, studyEvents -> {
            // Newest first.
            if (studyEvents.isEmpty()) {
                listener.handleResult(context.getString(R.string.sensor_not_available));
            } else {
                // A stored value of 2700000 gives 45; part minutes are dropped, so 2759999 also
                // gives 45.
                long mins = TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(studyEvents.get(0).getEventValue()));
                listener.handleResult(context.getString(R.string.last_commute, mins));
            }
        });
    }
}
