/*
 * Maps rows of a Room query on the product table straight to SkuItems. Each product list gets a
 * Callable around that read, so Room can rerun it.
 */
package billing.repo.dao

import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import app.billing.model.SkuItem
import java.util.concurrent.Callable

/** Reads product rows of the AugmentedSkuDetails table as SkuItems. */
class ProductDao(@JvmField val db: RoomDatabase) {
    /**
     * The query's columns must carry the AugmentedSkuDetails names, or getColumnIndexOrThrow
     * throws. The cursor is closed by use once the list is built.
     */
    fun skuItems(query: SupportSQLiteQuery): List<SkuItem> = db.query(query).use { cursor ->
        fun text(column: String) = cursor.getString(cursor.getColumnIndexOrThrow(column))
        List(cursor.count) { row ->
            cursor.moveToPosition(row)
            // canPurchase is stored as an integer, so any nonzero value reads as enabled, and
            // subscriptionPeriod becomes billingPeriod.
            SkuItem(
                text("sku"),
                text("title"),
                cursor.getLong(cursor.getColumnIndexOrThrow("priceMicros")),
                text("price"),
                text("subscriptionPeriod"),
                cursor.getInt(cursor.getColumnIndexOrThrow("canPurchase")) != 0,
                text("originalJson")
            )
        }
    }
}

/** The gold products, for Room's LiveData. */
class GoldSkuCallable(private val dao: ProductDao, private val query: RoomSQLiteQuery) : Callable<List<SkuItem>> {
    /**
     * The three callables differ only in the query they are given.
     */
    override fun call(): List<SkuItem> = dao.skuItems(query)
}

/** The platinum products, for Room's LiveData. */
class PlatinumSkuCallable(private val dao: ProductDao, private val query: RoomSQLiteQuery) : Callable<List<SkuItem>> {
    override fun call(): List<SkuItem> = dao.skuItems(query)
}

/** All subscription products, for Room's LiveData. */
class SubsSkuCallable(private val dao: ProductDao, private val query: RoomSQLiteQuery) : Callable<List<SkuItem>> {
    override fun call(): List<SkuItem> = dao.skuItems(query)
}
