/*
 * Defines the Room database that caches the store's product details and the purchases already
 * handled, with one instance per process opened on first use. Product rows are written through
 * SkuDetailsDao and read back as SkuItems through ProductDao. Purchase rows are written and pruned
 * through BillingEntityDao and read through PurchaseDao. PurchaseConverter stores each Purchase as
 * one text column.
 */
package com.quameren.wrapper.billingrepo.localdb

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import billing.repo.dao.ProductDao
import billing.repo.db.ActivePurchaseRecord
import billing.repo.db.BillingEntity
import billing.repo.db.PurchaseRecord
import billing.repo.db.PurchaseRecordWrapper
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.json.JSONObject

/** The local billing cache: the store's product details and the purchases already handled. */
@Database(entities = [AugmentedSkuDetails::class, PurchaseRecordWrapper::class], version = 1, exportSchema = false)
@TypeConverters(PurchaseConverter::class)
abstract class LocalBillingDb : RoomDatabase() {
    abstract fun skuDetailsDao(): SkuDetailsDao
    abstract fun billingEntityDao(): BillingEntityDao
    abstract fun purchaseDao(): PurchaseDao

    /**
     * Builds a new wrapper around this database on each call, and the wrapper holds no state of
     * its own.
     */
    fun productDao() = ProductDao(this)

    companion object {
        @Volatile
        private var instance: LocalBillingDb? = null

        // Checks once without the lock and again inside it, so concurrent first callers still
        // build only one database. Using the application context keeps the database from holding
        // on to an activity.
        fun getInstance(context: Context): LocalBillingDb =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, LocalBillingDb::class.java, "billing.db")
                    .build().also { instance = it }
            }
    }
}

/** A product as the store describes it, and whether it can be bought now. */
@Entity
data class AugmentedSkuDetails(
    @PrimaryKey val sku: String,
    val type: String,
    val priceMicros: Long,
    val price: String,
    val title: String,
    val subscriptionPeriod: String,
    val canPurchase: Boolean,
    val originalJson: String
)

@Dao
abstract class SkuDetailsDao {
    /**
     * REPLACE on the sku key overwrites the whole row, so insertOrUpdate reads canPurchase first.
     * A product stored with false stays false after the store's details are saved again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(details: AugmentedSkuDetails)

    /**
     * Returns null when the sku has no row yet.
     */
    @Query("SELECT canPurchase FROM AugmentedSkuDetails WHERE sku = :sku")
    abstract fun canPurchase(sku: String): Boolean?

    @Query("UPDATE AugmentedSkuDetails SET canPurchase = :canPurchase WHERE sku = :sku")
    abstract fun updateCanPurchase(sku: String, canPurchase: Boolean)

    /** Stores the store's details of a product, keeping whether it can be bought (a new one can). */
    fun insertOrUpdate(details: SkuDetails) = insert(
        AugmentedSkuDetails(
            details.sku, details.type, details.priceAmountMicros, details.price, details.title,
            details.subscriptionPeriod, canPurchase(details.sku) ?: true, details.originalJson
        )
    )
}

@Dao
abstract class BillingEntityDao {
    @Insert
    abstract fun insertRecord(record: PurchaseRecordWrapper)

    /**
     * active is taken from isAutoRenewing when the wrapper is built, so this separates renewing
     * purchases from lapsed ones.
     */
    @Query("DELETE FROM purchase_records WHERE active = :active")
    abstract fun deleteRecords(active: Boolean)

    /** Only cached purchases (PurchaseRecordWrapper) are inserted. */
    fun insert(entity: BillingEntity) = insertRecord(entity as PurchaseRecordWrapper)

    /**
     * PurchaseRecord(true) deletes the rows whose active is false, and with false nothing is
     * deleted.
     */
    fun delete(record: PurchaseRecord) {
        if (record.triggerCleanup) deleteRecords(false)
    }

    fun delete(record: ActivePurchaseRecord) {
        if (record.triggerCleanup) deleteRecords(true)
    }
}

@Dao
interface PurchaseDao {
    @Query("SELECT * FROM purchase_records")
    fun queryAll(): List<PurchaseRecordWrapper>
}

/** Stores a Purchase as its JSON and signature. */
class PurchaseConverter {
    @TypeConverter
    fun fromPurchase(purchase: Purchase): String =
        JSONObject().put("json", purchase.originalJson).put("signature", purchase.signature).toString()

    /**
     * getString throws a JSONException if the stored text lacks either key.
     */
    @TypeConverter
    fun toPurchase(text: String): Purchase =
        JSONObject(text).let { Purchase(it.getString("json"), it.getString("signature")) }
}
