// Stand-in for the push service SDK's logger (Urban Airship, not served): messages are
// String.format patterns, written to the Android log under the tag "Airship".
package com.urbanairship;

import android.util.Log;

public class Logger {
    private static final String TAG = "Airship";

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    /** Error with its cause. */
    public static void error(Throwable t, String message, Object... args) {
        Log.e(TAG, format(message, args), t);
    }

    /** Information. */
    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    /** Error that is only a throwable. */
    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    /** Error without a cause. */
    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }
}
