package com.quameren.wrapper.firebase.analytics.model

/**
 * Payload of purchase (and ecommerce_purchase): currency and value are required and validated;
 * the membership grade and length say which subscription was bought.
 */
data class PaymentPayload(
        val currency: String?,
        val value: Double,
        val membership_grade: MembershipGrade?,
        val membership_length: MembershipLength?
) : FirebasePayload
