/*
 * Holds the optional fields of a registration analytics event, passed wherever a FirebasePayload
 * is expected.
 */
package com.quameren.wrapper.firebase.analytics.model

data class RegistrationPayload(
        val sign_up_method: SignUpMethod?,
        val method: Method?,
        val currency: String?,
        val value: Double?
) : FirebasePayload
