package org.valrorex.spotlight.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.valrorex.spotlight.R;

/**
 * One study's screen: hosts FragmentStudyConfig, which reads this activity's extras (title, id and the study's
 * flags); the menu moves the day shown, shows that day, its week or its month, and stops the study.
 */
public class StudyActivity extends AppCompatActivity {

    private FragmentStudyConfig mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        // After a configuration change the fragment manager restores the fragment into
        // android.R.id.content by itself. Looking it up first keeps a second copy from being added
        // on top of it.
        mFragment = (FragmentStudyConfig) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (mFragment == null) {
            mFragment = new FragmentStudyConfig();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
        }
    }

    /** The layout's get-started button. */
    public void getStartedClicked(View button) {
        // Handlers named in a layout's android:onClick are looked up on the activity, so the click
        // is handed on to the fragment.
        mFragment.getStartedClicked(button);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.study, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The second argument to initCalendar sets the span shown: 0 for a day, 1 for a week, 2
        // for a month. Each span starts from the fragment's current calendar.
        if (item.getItemId() == R.id.action_previous_day)
            mFragment.changeDay(-1);
        else if (item.getItemId() == R.id.action_next_day)
            mFragment.changeDay(1);
        else if (item.getItemId() == R.id.action_day)
            mFragment.initCalendar(mFragment.getCalendar(), 0);
        else if (item.getItemId() == R.id.action_week)
            mFragment.initCalendar(mFragment.getCalendar(), 1);
        else if (item.getItemId() == R.id.action_month)
            mFragment.initCalendar(mFragment.getCalendar(), 2);
        else if (item.getItemId() == R.id.action_stop_study)
            mFragment.stopStudy();
        else
            return super.onOptionsItemSelected(item);
        // Returning true marks the item as handled. Items not listed above go to super instead.
        return true;
    }
}
