package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for Google Maps' MapFragment (the real map needs Google Play services, which no machine here has).
 * A platform fragment whose view is a line of text that tells what its one GoogleMap holds; getMapAsync hands
 * that map to the callback.
 */
public class MapFragment extends Fragment {

    private GoogleMap map;
    TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        if (map != null)
            map.changed();
        return text;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            map = new GoogleMap(this);
        // This calls back at once, while Google Maps calls back later.
        callback.onMapReady(map);
    }
}
