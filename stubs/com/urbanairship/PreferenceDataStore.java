// Stand-in for the push service SDK's preference store (Urban Airship, not served): values kept in
// the app's SharedPreferences file "com.urbanairship.preferences".
package com.urbanairship;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceDataStore {
    private final SharedPreferences preferences;

    public PreferenceDataStore(Context context) {
        preferences = context.getSharedPreferences("com.urbanairship.preferences", Context.MODE_PRIVATE);
    }

    /** The preference stored under a key. */
    public Preference getPreference(String key) {
        return new Preference(key);
    }

    public final class Preference {
        private final String key;

        Preference(String key) {
            this.key = key;
        }

        /** Stores the value; null removes it (as SharedPreferences does for a null string). */
        public void put(String value) {
            preferences.edit().putString(key, value).apply();
        }
    }
}
