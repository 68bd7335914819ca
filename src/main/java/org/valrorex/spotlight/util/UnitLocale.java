package org.valrorex.spotlight.util;

import java.util.Locale;

/**
 * The units of distance that people in the default locale's country read: miles in the United States, Liberia
 * and Myanmar, metres elsewhere.
 */
public enum UnitLocale {
    Imperial, Metric;

    /**
     * This is the exact international mile. For example, 5000 m gives about 3.107 miles.
     */
    private static final double METRES_PER_MILE = 1609.344;

    public static UnitLocale getDefault() {
        String country = Locale.getDefault().getCountry();
        return country.equals("US") || country.equals("LR") || country.equals("MM") ? Imperial : Metric;
    }

    public double getMiles(double metres) {
        return metres / METRES_PER_MILE;
    }
}
