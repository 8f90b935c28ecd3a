// Stand-in for Firebase Analytics' Kotlin extension (the -ktx artifacts are not served).
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val sharedAnalytics = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = sharedAnalytics
