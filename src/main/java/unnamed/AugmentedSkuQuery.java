/*
 * Builds, on each call, a Room LiveData query over the AugmentedSkuDetails table, picked by the
 * index. The owner's local database client is created on first use if it is still null, and its
 * product DAO then supplies the database whose invalidation tracker makes the LiveData. Each
 * branch wraps a zero-argument query in its own callable, so the LiveData re-runs it whenever that
 * table changes.
 */
package unnamed;

import androidx.room.RoomSQLiteQuery;

import com.quameren.wrapper.billingrepo.localdb.LocalBillingDb;

import billing.repo.BillingRepository;
import billing.repo.dao.GoldSkuCallable;
import billing.repo.dao.PlatinumSkuCallable;
import billing.repo.dao.ProductDao;
import billing.repo.dao.SubsSkuCallable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lazily builds the observable list of augmented SKU details selected by {@code index}:
 * 0 for gold SKUs, 1 for platinum SKUs, 2 for subscriptions.
 */
public final class AugmentedSkuQuery extends Lambda<Object> implements Function0<Object> {

    /**
     * Picks the branch in invoke; any value other than 0, 1 or 2 fails there.
     */
    public final int index;
    /**
     * Is cast to BillingRepository at every use, so any other type throws ClassCastException when
     * invoke runs.
     */
    public final Object owner;

    public AugmentedSkuQuery(int index, Object owner) {
        // Arity 0 matches the no-argument Function0 contract.
        super(0);
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        Object localCacheSubs;
        switch (this.index) {
            case 0:
                // Sets the shared client field before the accessor below reads it, so later calls
                // and the other branches reuse one database instance.
                if (((BillingRepository) owner).localCacheBillingClient == null) {
                    BillingRepository billingRepository = ((BillingRepository) owner);
                    billingRepository.localCacheBillingClient = LocalBillingDb.Companion.getInstance(billingRepository.application);
                }

                ProductDao goldDao = BillingRepository
                        .getLocalCacheBillingClient((BillingRepository) owner)
                        .productDao();
                // The prefix pattern matches every SKU starting with "gold", and the descending
                // sort puts the highest priceMicros first.
                RoomSQLiteQuery goldQuery = RoomSQLiteQuery.acquire("SELECT * FROM AugmentedSkuDetails WHERE sku LIKE 'gold%' ORDER BY priceMicros DESC", 0);
                // Watching only AugmentedSkuDetails means changes to other tables never re-query,
                // and false runs the callable outside a transaction.
                localCacheSubs = goldDao.db
                        .getInvalidationTracker()
                        .createLiveData(new String[]{"AugmentedSkuDetails"}, false, new GoldSkuCallable(goldDao, goldQuery));
                return localCacheSubs;
            case 1:
                if (((BillingRepository) owner).localCacheBillingClient == null) {
                    BillingRepository billingRepository2 = ((BillingRepository) owner);
                    billingRepository2.localCacheBillingClient = LocalBillingDb.Companion.getInstance(billingRepository2.application);
                }

                ProductDao platinumDao = BillingRepository
                        .getLocalCacheBillingClient((BillingRepository) owner)
                        .productDao();
                RoomSQLiteQuery platinumQuery = RoomSQLiteQuery.acquire("SELECT * FROM AugmentedSkuDetails WHERE sku LIKE 'platinum%' ORDER BY priceMicros DESC", 0);
                localCacheSubs = platinumDao.db
                        .getInvalidationTracker()
                        .createLiveData(new String[]{"AugmentedSkuDetails"}, false, new PlatinumSkuCallable(platinumDao, platinumQuery));
                return localCacheSubs;
            case 2:
                if (((BillingRepository) owner).localCacheBillingClient == null) {
                    BillingRepository billingRepository2 = ((BillingRepository) owner);
                    billingRepository2.localCacheBillingClient = LocalBillingDb.Companion.getInstance(billingRepository2.application);
                }

                ProductDao subsDao = BillingRepository
                        .getLocalCacheBillingClient((BillingRepository) owner)
                        .productDao();
                // Filters on type rather than a SKU prefix and has no ORDER BY, so row order is
                // whatever SQLite returns.
                RoomSQLiteQuery subsQuery = RoomSQLiteQuery.acquire("SELECT * FROM AugmentedSkuDetails WHERE type = 'subs'", 0);
                localCacheSubs = subsDao.db
                        .getInvalidationTracker()
                        .createLiveData(new String[]{"AugmentedSkuDetails"}, false, new SubsSkuCallable(subsDao, subsQuery));
                return localCacheSubs;
            default:
                // Throwing null raises a NullPointerException for any unknown index.
                throw null;
        }
    }
}
