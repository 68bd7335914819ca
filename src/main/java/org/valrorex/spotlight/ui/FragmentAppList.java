package org.valrorex.spotlight.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The launchable apps, each with a box to choose it for the apps study. The chosen package names are saved in
 * "org.valrorex.spotlight.APP_ENABLED", joined by "|". setAppLabel shows a label (e.g. the minutes used) in
 * place of an app's name.
 */
public class FragmentAppList extends Fragment {

    static final String PREF_APPS_ENABLED = "org.valrorex.spotlight.APP_ENABLED";

    /**
     * Labels outlive the view, so labels set before the list is shown still apply.
     */
    private final HashMap<String, String> mLabels = new HashMap<>();
    private LinearLayout mList;

    public static FragmentAppList newInstance() {
        return new FragmentAppList();
    }

    /**
     * Rebuilds the whole list for each label while the view exists.
     */
    public void setAppLabel(String packageName, String label) {
        mLabels.put(packageName, label);
        if (mList != null)
            showApps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new LinearLayout(getContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        showApps();
        return mList;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // null marks the view as gone, so setAppLabel then only stores the label.
        mList = null;
    }

    private void showApps() {
        mList.removeAllViews();
        PackageManager pm = getContext().getPackageManager();
        List<String> enabled = getEnabledApps();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> shown = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            // An app with several launcher activities gets one box.
            if (shown.contains(packageName))
                continue;
            shown.add(packageName);

            CheckBox box = new CheckBox(getContext());
            String label = mLabels.get(packageName);
            box.setText(label != null ? label : info.loadLabel(pm));
            box.setButtonTintList(ColorStateList.valueOf(AppColorGenerator.getColorForApp(getContext(), packageName)));
            box.setChecked(enabled.contains(packageName));
            // The listener is set after setChecked, so filling the list writes nothing back.
            box.setOnCheckedChangeListener((button, checked) -> setAppEnabled(packageName, checked));
            mList.addView(box);
        }
    }

    private List<String> getEnabledApps() {
        String apps = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PREF_APPS_ENABLED, "");
        // An empty string would split into one empty name, so it maps to no apps. The copy is
        // there because callers add and remove.
        return new ArrayList<>(apps.isEmpty() ? List.of() : Arrays.asList(apps.split("\\|")));
    }

    private void setAppEnabled(String packageName, boolean enabled) {
        List<String> apps = getEnabledApps();
        // Removed first so a package is stored at most once, whether it is being added or dropped.
        apps.remove(packageName);
        if (enabled)
            apps.add(packageName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Package names contain no "|", so joining on it splits back into the same names.
        prefs.edit().putString(PREF_APPS_ENABLED, TextUtils.join("|", apps)).apply();
    }
}
