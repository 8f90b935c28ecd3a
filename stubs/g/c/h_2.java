// Stand-in for the push service SDK's obfuscated logger (Urban Airship, not served): messages are
// String.format patterns, written to the Android log under the tag "Airship".
package g.c;

import android.util.Log;

public class h_2 {
    private static final String TAG = "Airship";

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    /** Error with its cause. */
    public static void e(Throwable t, String message, Object... args) {
        Log.e(TAG, format(message, args), t);
    }

    /** Information. */
    public static void a(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    /** Error that is only a throwable. */
    public static void d(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    /** Error without a cause. */
    public static void f(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }
}
