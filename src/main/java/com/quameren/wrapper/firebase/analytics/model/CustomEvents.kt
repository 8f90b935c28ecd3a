package com.quameren.wrapper.firebase.analytics.model

/** Event names the app adds to the standard ones: sign-ups split by gender. */
object CustomEvents {
    const val SIGN_UP_MALE = "sign_up_male"
    const val SIGN_UP_FEMALE = "sign_up_female"
}
