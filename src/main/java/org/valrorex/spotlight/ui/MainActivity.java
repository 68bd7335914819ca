package org.valrorex.spotlight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.valrorex.spotlight.SpotlightApp;
import org.valrorex.spotlight.model.StudyListing;

/**
 * The launcher: the studies by name, in their order; choosing one opens it in StudyActivity.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copied before sorting so the list from the app keeps its own order.
        List<StudyListing> studies = new ArrayList<>(((SpotlightApp) getApplication()).getStudies(false));
        // Studies with the same order keep the order getStudies gave them, as List.sort is stable.
        studies.sort(Comparator.comparingInt(study -> study.order));
        List<String> names = new ArrayList<>();
        for (StudyListing study : studies)
            names.add(study.name);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // position indexes names, which was built from studies in the same order, so it picks the
        // matching study.
        list.setOnItemClickListener((parent, view, position, id) -> {
            StudyListing study = studies.get(position);
            Intent intent = new Intent(this, StudyActivity.class);
            intent.putExtra("title", study.name);
            intent.putExtra("id", study.id);
            intent.putExtra("activity", study.trackActivities);
            intent.putExtra("environ", study.trackEnviron);
            intent.putExtra("apps", study.trackApps);
            intent.putExtra("geo", study.trackGeo);
            intent.putExtra("event", study.trackEvent);
            intent.putExtra("commute", study.trackCommute);
            intent.putExtra("camera upload", study.trackCameraUpload);
            intent.putExtra("voice upload", study.trackVoiceUpload);
            startActivity(intent);
        });
        setContentView(list);
    }
}
