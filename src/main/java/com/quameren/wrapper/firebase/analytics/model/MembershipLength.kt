package com.quameren.wrapper.firebase.analytics.model

/**
 * The subscription lengths the app sells (the 1m, 3m and 12m SKUs), in months. The page sends the
 * month count; MembershipLengthDeserializer maps it to a constant.
 */
enum class MembershipLength(val membershipLength: Int) {
    ONE_MONTH(1),
    THREE_MONTHS(3),
    TWELVE_MONTHS(12)
}
