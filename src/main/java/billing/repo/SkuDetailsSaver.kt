package billing.repo

import com.android.billingclient.api.SkuDetailsParams

/** Runs the store's product details query of the given type; the answer goes to the repository. */
class SkuDetailsSaver(
    private val repository: BillingRepository,
    private val type: String,
    private val params: SkuDetailsParams.Builder
) : () -> Unit {
    override fun invoke() {
        repository.playStoreBillingClient.querySkuDetailsAsync(params.setType(type).build(), repository)
    }
}
