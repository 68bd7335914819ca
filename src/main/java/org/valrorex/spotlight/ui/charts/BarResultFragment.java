package org.valrorex.spotlight.ui.charts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A bar chart of one bar per hour, drawn with plain views: each bar's height is its value against the most a bar
 * can hold. The values are counts; each count stands for a number of milliseconds, shown in minutes.
 */
public class BarResultFragment extends Fragment {

    /**
     * @param hours      the hour of each bar
     * @param counts     the count of each bar
     * @param msPerCount the milliseconds that one count stands for
     * @param unit       the label of the minutes
     * @param maxValue   the most minutes a bar can hold (a full bar)
     * @param colors     the bars' colour comes first
     */
    public static BarResultFragment newInstance(String title, String label, long[] hours, float[] counts,
                                                float msPerCount, String unit, float maxValue, ArrayList<Integer> colors) {
        // Everything goes through the arguments Bundle, so the system can rebuild the fragment
        // from it after recreation.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("label", label);
        args.putLongArray("hours", hours);
        args.putFloatArray("counts", counts);
        args.putFloat("msPerCount", msPerCount);
        args.putString("unit", unit);
        args.putFloat("maxValue", maxValue);
        args.putIntegerArrayList("colors", colors);
        BarResultFragment fragment = new BarResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        float[] counts = args.getFloatArray("counts");
        float maxValue = args.getFloat("maxValue");
        float density = getResources().getDisplayMetrics().density;

        LinearLayout bars = new LinearLayout(getContext());
        float total = 0;
        for (int i = 0; i < counts.length; i++) {
            // Minutes are counts × msPerCount / 60000. For example, 120 counts at 5000 ms is
            // 600000 ms, or 10 minutes. The cap keeps the spacer's weight, maxValue - minutes,
            // from going negative.
            float minutes = Math.min(counts[i] * args.getFloat("msPerCount") / 60000, maxValue);
            // The total sums the uncapped minutes, so it can exceed what the clipped bars show.
            total += counts[i] * args.getFloat("msPerCount") / 60000;
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            // The spacer and the bar split the column's height by their weights. With maxValue 60
            // and 15 minutes, the bar fills the bottom quarter. -1 is MATCH_PARENT.
            column.addView(new View(getContext()), new LinearLayout.LayoutParams(-1, 0, maxValue - minutes));
            View bar = new View(getContext());
            bar.setBackgroundColor(args.getIntegerArrayList("colors").get(0));
            column.addView(bar, new LinearLayout.LayoutParams(-1, 0, minutes));
            // This is a gap of one dp on each side: density is pixels per dp, truncated to whole
            // pixels.
            column.setPadding((int) density, 0, (int) density, 0);
            // Width 0 with weight 1 gives every hour's column the same width.
            bars.addView(column, new LinearLayout.LayoutParams(0, -1, 1));
        }

        // hours must hold at least one entry. The label shows its first and last values as the
        // range.
        long[] hours = args.getLongArray("hours");
        TextView text = new TextView(getContext());
        text.setText(String.format(Locale.getDefault(), "%s\n%s: %.1f%s (%d-%d h)", args.getString("title"),
                args.getString("label"), total, args.getString("unit"), hours[0], hours[hours.length - 1]));

        LinearLayout chart = new LinearLayout(getContext());
        chart.setOrientation(LinearLayout.VERTICAL);
        // The bar area is 96 dp high.
        chart.addView(bars, new LinearLayout.LayoutParams(-1, (int) (96 * density)));
        chart.addView(text);
        return chart;
    }
}
