package org.valrorex.spotlight.security;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's flags kept in its default shared preferences.
 */
public class PreferencesSettings {

    public static boolean getPrefBool(Context context, String key) {
        // A key that was never set reads false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setPrefBool(Context context, String key, boolean value) {
        // apply writes to disk in the background, but a read made right after already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
