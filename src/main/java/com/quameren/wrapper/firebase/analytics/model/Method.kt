package com.quameren.wrapper.firebase.analytics.model

/**
 * The method values of a sign-up event (its standard parameter), the ways an account is created:
 * email, facebook, google, spelled as the page sends them.
 */
enum class Method {
    email,
    facebook,
    google
}
