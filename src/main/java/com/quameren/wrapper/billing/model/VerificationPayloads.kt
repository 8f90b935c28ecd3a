package com.quameren.wrapper.billing.model

/** The member and the acknowledgement sent along with a purchase for verification. */
class VerificationRequestCustomPayload(val memberId: Int, val acknowledged: Boolean)

/** A purchase sent to the app server for verification (JSON). */
class VerificationRequestPayload(
    val orderId: String,
    val packageName: String,
    val productId: String,
    val autoRenewing: Boolean,
    val purchaseTime: Long,
    val purchaseToken: String,
    val customPayload: VerificationRequestCustomPayload
)

/**
 * The app server's verdict (JSON): verified is 1 for a verified purchase; nextURL is the page to go
 * to. Reading a field the JSON did not have throws.
 */
class VerificationResponsePayload {
    lateinit var customPayload: CustomPayload

    class CustomPayload {
        var verified: Int = 0
        lateinit var nextURL: String
    }
}
