package com.quameren.wrapper.firebase.analytics.model

/**
 * The sign_up_method values of a sign-up event. The code names none, so this is a short list the
 * name implies, the ways to create an account: email, facebook, google. Constants are spelled as
 * the page sends them, so the event parameter (toString) carries the same string.
 */
enum class SignUpMethod {
    email,
    facebook,
    google
}
