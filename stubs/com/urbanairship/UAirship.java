// Stand-in for the push service SDK (Urban Airship, not served): the shared instance the app reaches
// through UAirship.shared(), created at take-off (see AirshipStartProvider), with the named user
// and the push manager.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static volatile UAirship shared;

    private final Context context;
    public final NamedUser namedUser;
    public final PushManager pushManager;

    private UAirship(Context context) {
        this.context = context;
        PreferenceDataStore store = new PreferenceDataStore(context);
        this.namedUser = new NamedUser(store);
        this.pushManager = new PushManager(store);
    }

    /** The shared instance; only there once the push service has taken off. */
    public static UAirship shared() {
        UAirship airship = shared;
        if (airship == null) {
            throw new IllegalStateException("The push service has not taken off yet");
        }
        return airship;
    }

    public static Context getApplicationContext() {
        return shared().context;
    }

    /** Creates the shared instance for the application context (done once, at the app's start). */
    static UAirship takeOff(Context applicationContext, AirshipConfigOptions options) {
        UAirship airship = new UAirship(applicationContext);
        shared = airship;
        Log.i("AirshipStart", "takeOff: inProduction=" + options.inProduction);
        return airship;
    }

    /** The named user: the member the service addresses pushes to. */
    public static final class NamedUser {
        private final PreferenceDataStore store;

        NamedUser(PreferenceDataStore store) {
            this.store = store;
        }

        /** Sets (or with null, clears) the named user id. */
        public void setId(String id) {
            store.getPreference("namedUser").put(id);
            Log.i("UAirship", "namedUser: " + id);
        }
    }
}
