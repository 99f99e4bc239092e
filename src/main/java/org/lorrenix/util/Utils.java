/*
 * Holds small helpers that convert density-independent pixels to pixels and format dates with a
 * per-thread formatter.
 */
package org.lorrenix.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Свалка всяких полезных штук.
 */
public class Utils {
    /**
     * Scales by display density and adds 0.5 before the int cast, which rounds to nearest for
     * non-negative results: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int dpToPixels(Context context, double dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    // Date and time are formatted as yyyy-MM-dd HH:mm:ss.
    private static final String DATE_TIME_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance, created on first
     * use with the default locale and time zone.
     */
    private static final ThreadLocal<DateFormat> DATE_TIME_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat(DATE_TIME_FORMAT_STRING);
        }
    };

    public static String toString(Date date) {
        return DATE_TIME_FORMAT.get().format(date);
    }
}
