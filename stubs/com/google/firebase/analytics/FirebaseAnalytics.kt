// Stand-in for Firebase Analytics (not served): nothing leaves the device; each call is recorded
// in the Android log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ", "{", "}") { "$it=${params.get(it)}" }
        Log.i(TAG, "logEvent: $name $values")
    }

    fun setUserId(id: String?) {
        Log.i(TAG, "setUserId: $id")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "setUserProperty: $name=$value")
    }

    private companion object {
        const val TAG = "FirebaseAnalytics"
    }
}
