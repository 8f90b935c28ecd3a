// Stand-in for Firebase's Kotlin entry point (the -ktx artifacts are not served).
package com.google.firebase.ktx

object Firebase
