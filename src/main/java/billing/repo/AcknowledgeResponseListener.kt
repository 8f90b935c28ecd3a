/*
 * Handles the store's answer to acknowledging one purchase: an OK response is only logged, and any
 * other response code is reported to Raygun.
 */
package billing.repo

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.raygun.raygun4android.RaygunClient

/** Logs the store's acknowledgement of a purchase, and reports a refused one. */
class AcknowledgeResponseListener(private val memberLang: String, private val purchase: Purchase) :
    AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("CM-BillingRepository", "Purchase acknowledged: ${purchase.orderId}")
        } else {
            // The report carries the response code in its message, the tags billing and
            // acknowledge, and the order id with the member's language as custom data, so a failed
            // acknowledgement can be traced back to its order.
            RaygunClient.send(
                Exception("Acknowledging a purchase failed with response: ${billingResult.responseCode}"),
                listOf("billing", "acknowledge"),
                mapOf("orderId" to purchase.orderId, "memberLang" to memberLang)
            )
        }
    }
}
