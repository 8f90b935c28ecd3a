package billing.repo.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.android.billingclient.api.Purchase

/** What the repository hands to the local cache: a cached purchase, or a request to clear part of the cache. */
abstract class BillingEntity

/**
 * A purchase cached as the store handed it over; active while its subscription renews. The
 * repository finds it again by an equal Purchase.
 */
@Entity(tableName = "purchase_records")
class PurchaseRecordWrapper(
    val purchase: Purchase,
    val active: Boolean = purchase.isAutoRenewing,
    @PrimaryKey(autoGenerate = true) val id: Int = 0
) : BillingEntity()

/** Deleted with triggerCleanup, it clears the cached purchases that no longer renew. */
class PurchaseRecord(val triggerCleanup: Boolean) : BillingEntity()

/** Deleted with triggerCleanup, it clears the cached purchases that still renew. */
class ActivePurchaseRecord(val triggerCleanup: Boolean) : BillingEntity()
