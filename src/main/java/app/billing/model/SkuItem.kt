package app.billing.model

/**
 * A product row: the store's product id, its title, its price in micros and as the store formats
 * it, its billing period (P1M, P3M, P1Y), whether it can be bought, and the store's JSON for the
 * purchase flow.
 */
data class SkuItem(
    @JvmField val id: String,
    @JvmField val title: String,
    @JvmField val price: Long,
    @JvmField val priceText: String,
    @JvmField val billingPeriod: String?,
    @JvmField val enabled: Boolean,
    @JvmField val originalJson: String
)
