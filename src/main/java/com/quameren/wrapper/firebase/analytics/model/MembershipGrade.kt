package com.quameren.wrapper.firebase.analytics.model

/**
 * The membership grades the app sells (the gold% and platinum% SKUs): gold, platinum. Constants
 * are spelled as the page sends them, so the event parameter (toString) carries the same string.
 */
enum class MembershipGrade {
    gold,
    platinum
}
