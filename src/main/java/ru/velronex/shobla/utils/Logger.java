/*
 * Wraps android.util.Log under the single tag "LOG" and drops every message until enableLog is
 * called; nothing in this class turns logging back off.
 */
package ru.velronex.shobla.utils;

import android.text.format.Time;
import android.util.Log;

public class Logger {
    private static final String LOG = "LOG";
    /**
     * Static and process-wide: once it is enabled, every caller logs.
     */
    private static boolean isDebugMode = false;

    public static void enableLog() {
        isDebugMode = true;
    }

    public static void i(String s) {
        if (isDebugMode) {
            // Only the info level puts the current wall-clock time before the message.
            Time now = new Time();
            now.setToNow();
            Log.i(LOG, "[Time is === " + now.toString() + "] " + s);
        }
    }

    public static void e(String s) {
        if (isDebugMode) {
            Log.e(LOG, s);
        }
    }

    public static void d(String s) {
        if (isDebugMode) {
            Log.d(LOG, s);
        }
    }

    public static void w(String s) {
        if (isDebugMode) {
            Log.w(LOG, s);
        }
    }

    public static void v(String s) {
        if (isDebugMode) {
            Log.v(LOG, s);
        }
    }

    public static void printStackTrace(Exception e) {
        if (isDebugMode) {
            // Goes to standard error instead of through Log under the LOG tag.
            e.printStackTrace();
        }
    }
}
