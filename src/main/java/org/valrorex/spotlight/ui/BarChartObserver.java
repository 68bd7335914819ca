/*
 * Counts StudyEvents by local hour of day and shows the counts as a bar chart beside the app list
 * of the owning FragmentStudyConfig. Each onChanged builds a new BarResultFragment from the 24
 * hourly counts. In one transaction it puts owner.mFragApps and the chart into their containers.
 * It reads the owner's fields, so the owner must have set mFragApps and be attached to an activity
 * before any change arrives.
 */
package org.valrorex.spotlight.ui;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.valrorex.spotlight.R;
import org.valrorex.spotlight.model.StudyEvent;
import org.valrorex.spotlight.ui.charts.BarResultFragment;

class BarChartObserver implements Observer<List<StudyEvent>> {

    final FragmentStudyConfig owner;

    BarChartObserver(FragmentStudyConfig owner) {
        this.owner = owner;
    }
    @Override
    public void onChanged(List<StudyEvent> studyEvents) {


        long[] hours = new long[24];
        float[] appPackageByHour = new float[24];
        for (int i = 0; i < 24; i++)
        {
            hours[i] = i;
            appPackageByHour[i] = 0;
        }
        for (StudyEvent event : studyEvents)
        {
            Date dEvent = new Date(event.getTimestamp());
            // getHours gives 0 to 23 in the local time zone, so the index is always in range;
            // events from different days of a multi-day range fall into the same bucket.
            int hour = dEvent.getHours();

            hours[hour] = hour;

            // Each event adds one, whatever its value: events at 14:05, 14:20 and 14:50 give bar
            // 14 a height of 3.
            appPackageByHour[hour]++;

        }

        long totalDuration = owner.todayEnd.getTime() - owner.todayStart.getTime();
        long totalDurationInMins = TimeUnit.MINUTES.convert(totalDuration,TimeUnit.MILLISECONDS);
        String count = "0 " + owner.getString(R.string.label_mins);
        long totalActiveDurationInMins = 0;
        if (studyEvents.size() > 1) {
            long timeDur = studyEvents.get(0).getTimestamp() - studyEvents.get(studyEvents.size()-1).getTimestamp();
            totalActiveDurationInMins = TimeUnit.MINUTES.convert(timeDur,TimeUnit.MILLISECONDS);
            String description = "" + totalActiveDurationInMins + " " + owner.getString(R.string.label_mins);

        }

        long lastTimestamp = 0;
        int numGapsInMins = 0;
        for (StudyEvent event : studyEvents) {
            if ((lastTimestamp - event.getTimestamp()) > 60000) {
                numGapsInMins++;
            }
            lastTimestamp = event.getTimestamp();
        }

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(owner.getResources().getColor(R.color.holo_green_light));
        BarResultFragment fragChart = BarResultFragment.newInstance(owner.getString(R.string.title_study_results), "screen", hours, appPackageByHour, 30000.000f, owner.getString(R.string.label_mins),60f, colors);

        FragmentManager manager = owner.getActivity().getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.select_apps_fragment, owner.mFragApps);
        transaction.replace(R.id.result_chart_apps_fragment, fragChart);
        transaction.commit();

    }
}
