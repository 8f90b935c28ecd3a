package com.quameren.wrapper.firebase.analytics.model

/**
 * The method values of a sign-up event (the sign-up event's standard parameter). The code names
 * none, so this is a short list the name implies, the ways to create an account: email, facebook,
 * google. Constants are spelled as the page sends them, so the event parameter (toString) carries
 * the same string.
 */
enum class Method {
    email,
    facebook,
    google
}
