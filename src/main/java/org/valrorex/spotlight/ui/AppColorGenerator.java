package org.valrorex.spotlight.ui;

import android.content.Context;
import android.graphics.Color;

/**
 * One colour per app for the study screen: the hue comes from the package name, so an app keeps its colour from
 * one day and one run to the next.
 */
public class AppColorGenerator {

    public static int getColorForApp(Context context, String packageName) {
        // floorMod keeps a negative hash in 0 to 359, e.g. -370 gives 350.
        float hue = Math.floorMod(packageName.hashCode(), 360);
        return Color.HSVToColor(new float[]{hue, 0.7f, 0.8f});
    }
}
