// Stand-in for the Raygun crash-report client (not served): the members the app calls. Nothing is
// sent anywhere; each call is recorded in the Android log under the tag "RaygunClient".
package com.raygun.raygun4android;

import android.app.Application;
import android.util.Log;

import com.raygun.raygun4android.messages.shared.RaygunUserInfo;

import java.util.List;
import java.util.Map;

public final class RaygunClient {
    private static final String TAG = "RaygunClient";

    private RaygunClient() {
    }

    public static void init(Application application) {
        Log.i(TAG, "init: " + application.getPackageName());
    }

    public static void setTags(List<String> tags) {
        Log.i(TAG, "setTags: " + tags);
    }

    public static void enableCrashReporting() {
        Log.i(TAG, "enableCrashReporting");
    }

    public static void send(Throwable throwable, List<?> tags, Map<?, ?> customData) {
        Log.i(TAG, "send: " + throwable.getMessage() + " tags=" + tags + " data=" + customData);
    }

    public static void setUser(RaygunUserInfo user) {
        Log.i(TAG, "setUser: " + user.identifier);
    }
}
