/*
 * Keeps an in-memory log: info, warn and error each add one line, prefixed with a timestamp and
 * level, to a static list that only grows. getLines hands out a read-only copy of that list.
 */
package org.lorrenix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Logger {
    private static final long START_TIME_MILLIS;
    private static volatile long previousTimeMillis;
    private static final List<String> lines;
    static {
        START_TIME_MILLIS = System.currentTimeMillis();
        previousTimeMillis = System.currentTimeMillis();
        lines = new ArrayList<>();
    }

    private static String getTimestamp() {
        long timeMillis = System.currentTimeMillis();
        long timeElapsed = timeMillis - START_TIME_MILLIS;
        long timeSincePreviousCall = timeMillis - previousTimeMillis;
        previousTimeMillis = timeMillis;

        // Seconds since class load with three decimals, then milliseconds since the previous log
        // call padded to three digits; 12345 ms elapsed and 7 ms since the last line give "12.345
        // - 007".
        return String.format("%.3f - %03d", timeElapsed / 1000.0d, timeSincePreviousCall);
    }

    public static void info(String line) {
        lines.add("[" + getTimestamp() + "] INFO: " + line);
    }

    public static void warn(String line) {
        lines.add("[" + getTimestamp() + "] WARN: " + line);
    }

    public static void error(String line) {
        lines.add("[" + getTimestamp() + "] ERROR: " + line);
    }

    public static List<String> getLines() {
        // The list is copied first, so log calls made later do not appear in a list already
        // returned.
        return Collections.unmodifiableList(new ArrayList<>(lines));
    }
}
