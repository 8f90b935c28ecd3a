package com.quameren.wrapper.firebase.analytics.model

/**
 * The sign_up_method values of a sign-up event, the ways an account is created: email, facebook,
 * google, spelled as the page sends them.
 */
enum class SignUpMethod {
    email,
    facebook,
    google
}
