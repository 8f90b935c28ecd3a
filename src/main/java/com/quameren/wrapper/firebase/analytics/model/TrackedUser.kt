package com.quameren.wrapper.firebase.analytics.model

/** The user properties the page may set, by the key it sends (fieldName). */
enum class TrackedUser(val fieldName: String) {
    GENDER("gender"),
    AGE("age"),
    LANG("lang"),
    POTENTIAL_PAYING_CUSTOMER("potentialPayingCustomer"),
    MEMBERGRADE("membergrade")
}
