/*
 * Connects the app to Play Billing, caches SKU details and purchases in a local database, and
 * sends newly bought subscriptions to a server for verification. startDataSourceConnections must
 * run first, since it fills the lateinit clients that every other method uses; the connection then
 * reports to onBillingSetupFinished, which loads SKU details and owned purchases through
 * ConnectionRunner. Purchases from the store flow into processPurchases, which diffs them against
 * the cache, acknowledges and posts the first new one to the verification URL, and stores all new
 * ones. Verification results come back through the VerificationCallback methods, which fill the
 * shared PaymentState object and post it to paymentSource, while progress and errors go through
 * StatusMessage to statusSource.
 */
package billing.repo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.billing.model.SkuItem
import billing.repo.db.ActivePurchaseRecord
import billing.repo.db.BillingEntity
import billing.repo.db.PurchaseRecord
import billing.repo.db.PurchaseRecordWrapper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.quameren.wrapper.billing.model.VerificationRequestCustomPayload
import com.quameren.wrapper.billing.model.VerificationRequestPayload
import com.quameren.wrapper.billing.model.VerificationResponsePayload
import com.quameren.wrapper.billingrepo.localdb.LocalBillingDb
import com.quameren.wrapper.thaicupid.BuildConfig
import com.quameren.wrapper.thaicupid.R
import com.google.gson.Gson
import com.raygun.raygun4android.RaygunClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlin.math.pow
import unnamed.AugmentedSkuQuery

/**
 * The private constructor leaves getInstance as the way to build the repository, and the class
 * acts as the listener for purchases, connection state, SKU detail queries and verification
 * replies.
 */
class BillingRepository private constructor(@JvmField val application: Application, private var appId: Int, private var memberLang: String) :
        PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener,
        VerificationCallback
{
    companion object {
        @Volatile
        private var instance: BillingRepository? = null

        /**
         * Uses double-checked locking on the volatile field so that one instance is built, then
         * overwrites appId and memberLang on every call, so the latest caller's values are the
         * ones later requests use.
         */
        fun getInstance(application: Application, appId: Int, memberLang: String): BillingRepository =
            (instance ?: synchronized(this) { instance ?: BillingRepository(application, appId, memberLang).also { instance = it } })
                .also { it.appId = appId; it.memberLang = memberLang }

        @JvmStatic
        fun getLocalCacheBillingClient(repository: BillingRepository) = repository.localCacheBillingClient
    }

    internal lateinit var playStoreBillingClient: BillingClient
    // Both LiveData sources always carry the same singleton objects, and each post hands observers
    // the object's fields as they stand at that moment.
    private val statusSource = MutableLiveData<StatusMessage>()
    private val paymentSource = MutableLiveData<PaymentState>()

    lateinit var localCacheBillingClient: LocalBillingDb

    object SkuLists {
        val goldSkus = mutableListOf("gold_1m_1","gold_3m_1","gold_12m_1")
        val platinumSkus = mutableListOf("platinum_1m_1","platinum_3m_1","platinum_12m_1")
        /**
         * Built once, as a new list, from the two lists when SkuLists is first loaded, so later
         * changes to goldSkus or platinumSkus do not reach it; it holds all six ids.
         */
        val allSkus = goldSkus + platinumSkus
    }

    private val secureClientLazy by lazy { SecureServerBillingClient(application) }

    private val localDbLazy by lazy { LocalBillingDb.getInstance(application) }

    private val playStoreClientLazy by lazy {BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build() }

    private lateinit var secureServerBillingClient : SecureServerBillingClient

    // Each is created on first read by invoking an AugmentedSkuQuery built with an index and this
    // repository; the cast requires that query to behave as a function returning LiveData of
    // SkuItem lists.
    val goldSkus by lazy(AugmentedSkuQuery(0, this) as () -> LiveData<List<SkuItem>>)
    val platinumSkus by lazy(AugmentedSkuQuery(1, this) as () -> LiveData<List<SkuItem>>)
    val subsSkus by lazy(AugmentedSkuQuery(2, this) as () -> LiveData<List<SkuItem>>)

    // The lazy delegates make repeated calls reuse the same three clients, while the lateinit
    // fields become readable only after this runs.
    fun startDataSourceConnections() {
        playStoreBillingClient = playStoreClientLazy
        localCacheBillingClient = localDbLazy
        secureServerBillingClient = secureClientLazy
        ensureConnected()
    }

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        // The outcome arrives asynchronously in onPurchasesUpdated, because this repository was
        // set as the client's listener.
        playStoreBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
    }

    object ConnectionRunner {
        val delayMs = 500
        /**
         * Shared by every caller, because this is an object; it is reset to 1 after a ready check
         * and after a successful setup.
         */
        val requestCounter = AtomicInteger(1)
        val retryIntervalMs = TimeUnit.SECONDS.toMillis(2)
        fun runWithConnection(
            billingClient: BillingClient,
            listener: BillingRepository,
            actionWhenReady: () -> Unit
        ) {
            // When the client is not ready, this branch only waits and reconnects and never runs
            // actionWhenReady, so the work is dropped and the new connection's
            // onBillingSetupFinished starts its own queries.
            CoroutineScope(Job() + Dispatchers.Main).launch {
                if (!billingClient.isReady) {
                    // Exponential backoff
                    val retryInMs =
                        min(TimeUnit.SECONDS.toMillis(60),
                            retryIntervalMs * 2.0.pow(requestCounter.getAndIncrement()).toLong()
                        )
                    Log.d(
                        "CM-BillingRepository",
                        "Performing retry in-ms: $retryInMs"
                    )
                    delay(retryInMs)
                    billingClient.startConnection(listener)
                } else {
                    // Reset retries
                    requestCounter.set(1)
                    actionWhenReady()
                }
            }
        }

        fun launchOnMain(block: () -> Unit) {
            CoroutineScope(Job() + Dispatchers.Main).launch {
                block()
            }
        }
    }

    object StatusMessage {
        var message : String = ""
        var statusType : Int = 1
    }

    fun getPaymentLiveData() : MutableLiveData<PaymentState> {
        return paymentSource
    }

    object PaymentState {
        var pendingOrderIdQS : String = ""
        var memberLang : String = ""
        var actionTaken : Int = 0
        var paymentExtra : String = ""
    }

    // Handles the IOException path, reporting actionTaken 2; paymentExtra is not set here, so the
    // report and the posted state carry whatever the last success left in it.
    override fun onVerificationFailure(call: Call, exception: IOException) {
        PaymentState.actionTaken = 2
        // With an order id such as A1 this yields "?orderid=A1", and it yields an empty string
        // when no id was recorded.
        PaymentState.pendingOrderIdQS = (if(pendingOrderID.isNotEmpty()) "?orderid=${pendingOrderID}" else "")
        PaymentState.memberLang = memberLang
        val extras  = HashMap<String, String>().apply {
            put("verified", "0")
            put("memberLang", PaymentState.memberLang)
            put("pendingOrderIdQS", PaymentState.pendingOrderIdQS)
            put("actionTaken", PaymentState.actionTaken.toString())
            put("paymentExtra", PaymentState.paymentExtra)

            put("originalException", Log.getStackTraceString(exception))
            put("originalExceptionMessage", exception.message.toString())
        }
        val tags = listOf("billing", "breadcrump")
        // The Exception is never thrown; it only carries the tags and extras to Raygun as a
        // breadcrumb.
        RaygunClient.send(Exception("A user is in onVerificationFailure"), tags, extras)
        getPaymentLiveData()
                .postValue(PaymentState)

    }

    override fun onVerificationSuccess(verificationResponse: VerificationResponsePayload) {
        // A verified flag of 1 maps to actionTaken 3, and any other value maps to 4.
        if(verificationResponse.customPayload.verified == 1) {
            PaymentState.actionTaken = 3
        } else {
            PaymentState.actionTaken = 4
        }
        // With memberLang "en" and nextURL "/done", this gives "/en/done"; memberLang and
        // pendingOrderIdQS stay as earlier calls left them.
        PaymentState.paymentExtra = "/$memberLang${verificationResponse.customPayload.nextURL}"
        val extras  = HashMap<String, String>().apply {
            put("verified", verificationResponse.customPayload.verified.toString())
            put("memberLang", PaymentState.memberLang)
            put("pendingOrderIdQS", PaymentState.pendingOrderIdQS)
            put("actionTaken", PaymentState.actionTaken.toString())
            put("paymentExtra", PaymentState.paymentExtra)

            put("nextURL", verificationResponse.customPayload.nextURL)
        }
        val tags = listOf("billing", "breadcrump")
        RaygunClient.send(Exception("A user is in onVerificationSuccess"), tags, extras)
        getPaymentLiveData()
                .postValue(PaymentState)

    }

    // Reached when the server answers but the reply is not taken as a success, and reports
    // actionTaken 1; the exception may be null, in which case its stack trace is omitted.
    override fun onVerificationError(call: Call, response: Response, exception: Exception?) {

        PaymentState.actionTaken = 1
        PaymentState.pendingOrderIdQS = (if(pendingOrderID.isNotEmpty()) "?orderid=${pendingOrderID}" else "")
        PaymentState.memberLang = memberLang
        val extras  = HashMap<String, String>().apply {
            put("verified", "0")
            put("memberLang", PaymentState.memberLang)
            put("pendingOrderIdQS", PaymentState.pendingOrderIdQS)
            put("actionTaken", PaymentState.actionTaken.toString())
            put("paymentExtra", PaymentState.paymentExtra)

            if (exception != null) {
                put("originalException", Log.getStackTraceString(exception))
                put("originalExceptionMessage", exception.message.toString())
            }
        }
        val tags = listOf("billing", "breadcrump")
        RaygunClient.send(Exception("A user is in onVerificationError"), tags, extras)
        getPaymentLiveData()
                .postValue(PaymentState)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        val tags = listOf("billing", "outcome")
        val extras = HashMap<String, String>()
        // Each purchase gets its own numbered keys, such as orderId_0 and orderId_1, so that
        // several purchases fit in one report.
        if (purchases != null) {
            for ((index, purchase) in purchases.withIndex()) {
                extras["responseCode_$index"] = responseCode.toString()
                extras["orderId_$index"] = purchase.orderId
                extras["originalJSON_$index"] = purchase.originalJson
            }
            RaygunClient.send(Exception("A user has come through onPurchasesUpdated"), tags, extras)
        }
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only this branch acknowledges and verifies; any response code not listed here is
                // ignored once it has been reported.
                purchases?.apply { processPurchases(this.toSet(), true) }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // The store says the item is owned, so a full refresh syncs the cache without
                // acknowledging again and without raising the already-owned status.
                queryPurchases(acknowledgePurchases = false, checkOwnedSubs = false)
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Log.e("CM-BillingRepository",
                        "Your app's configuration is incorrect. Review in the Google PlayConsole. Possible causes of this error include: APK is not signed with release key; SKU productId mismatch.")
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                //The BillingClient is ready.
                ConnectionRunner.requestCounter.set(1)
                val subsSkus = SkuLists.allSkus
                val params = SkuDetailsParams.newBuilder().setSkusList(subsSkus).setType(
                        BillingClient.SkuType.SUBS)
                // Queries details for all six SKUs as subscriptions, and the reply reaches
                // onSkuDetailsResponse.
                ConnectionRunner.runWithConnection(playStoreBillingClient, this,
                        SkuDetailsSaver(this,BillingClient.SkuType.SUBS,
                                params))
                // With checkOwnedSubs set, an existing subscription posts statusType 3 with the
                // already-owned message instead of being processed.
                queryPurchases(acknowledgePurchases = false, checkOwnedSubs = true)
                // statusType 2 marks a ready connection, and the owned-subscription check queued
                // above may later post 3.
                StatusMessage.statusType= 2
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                StatusMessage.message = application.getString(R.string.billing_notAvailable)
                StatusMessage.statusType = 3
            } else -> {
            StatusMessage.message = application.getString(R.string.billing_errorWithCode, billingResult.responseCode)
            StatusMessage.statusType = 3
        }
        }
        getStatusLiveData()
                .postValue(StatusMessage)
    }

    override fun onBillingServiceDisconnected() {
        // Runs the reconnect on the main dispatcher, and ensureConnected does nothing if the
        // client has become ready again.
        ConnectionRunner.launchOnMain { ensureConnected() }
    }

    // Returns true when it has started a connection attempt and false when the client was already
    // ready.
    fun ensureConnected(): Boolean {
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        // A failed query is only logged, and processing goes on with whatever list came back.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("CM-BillingRepository",
                "SkuDetails query failed with response: ${billingResult.responseCode}")
        }
        if (skuDetailsList.orEmpty().isNotEmpty()) {
            // Room writes need a background thread, so each SkuDetails is inserted or updated on
            // IO.
            CoroutineScope(Job() + Dispatchers.IO).launch {
                skuDetailsList?.forEach {
                    localCacheBillingClient.skuDetailsDao().insertOrUpdate(it)
                }
            }
        }
        queryPurchases(acknowledgePurchases = false, checkOwnedSubs = false)
    }

    // Only subscription purchases are queried; if the feature is unsupported the set stays empty,
    // and processPurchases then clears the cache.
    private fun queryPurchases(acknowledgePurchases: Boolean, checkOwnedSubs: Boolean) {
        val queryToExecute: () -> Unit = {
            val purchasesResult = HashSet<Purchase>()
            val result = playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.w("CM-BillingRepository", "isSubscriptionSupported() got an error response: ${result.responseCode}")
            }
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val res = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
                if (res.purchasesList != null) {
                    purchasesResult.addAll(res.purchasesList)
                }
            }
            if (checkOwnedSubs && purchasesResult.isNotEmpty()) {
                StatusMessage.message = application.getString(R.string.billing_alreadyOwnsSubscriptionInGooglePlayMessage)
                StatusMessage.statusType = 3
                getStatusLiveData().postValue(StatusMessage)
            } else {
                processPurchases(purchasesResult, acknowledgePurchases)
            }
        }
        ConnectionRunner.runWithConnection( playStoreBillingClient, this, queryToExecute)
    }

    // Picks the DAO delete overload by runtime type; any other BillingEntity subtype is skipped,
    // which the Unit type argument allows.
    private suspend fun delete(wrapper: BillingEntity) {
        withContext<Unit>(Dispatchers.IO) {
            when (wrapper) {
                is ActivePurchaseRecord -> localCacheBillingClient.billingEntityDao().delete(
                        wrapper)
                is PurchaseRecord -> localCacheBillingClient.billingEntityDao().delete(wrapper)
            }
        }
    }

    private suspend fun insert(wrapper: BillingEntity) {
        withContext(Dispatchers.IO) {
            localCacheBillingClient.billingEntityDao().insert(wrapper)
        }
    }

    private suspend fun clearLocalCache() {
        // Removes both kinds of record, then marks all six SKUs as purchasable again; it runs
        // inside processPurchases on IO.
        delete(PurchaseRecord(triggerCleanup = true))
        delete(ActivePurchaseRecord(triggerCleanup = true))
        SkuLists.allSkus.forEach {
            localCacheBillingClient.skuDetailsDao().updateCanPurchase(it, true)
        }
    }

    private lateinit var pendingOrderID : String
    // Returns the launched Job and does all its work on IO; an empty input set is taken to mean
    // that nothing is owned and wipes the cache.
    fun processPurchases(oldPurchases: Set<Purchase>, acknowledgePurchases: Boolean) =
            CoroutineScope(Job() + Dispatchers.IO).launch {
            // A purchase counts as new when no cached wrapper holds an equal Purchase, so
            // purchases already stored are neither acknowledged nor verified again.
            val oldPurchaseWrappers = localCacheBillingClient.purchaseDao().queryAll()
            val newPurchases = HashSet<Purchase>(oldPurchases.size)
            if (oldPurchases.isEmpty()) {
                clearLocalCache()
            } else {
                // Collect the purchases that are not cached locally yet
                for (purchase in oldPurchases) {
                    // A purchase counts as new when no cached wrapper holds an equal Purchase;
                    // newPurchases collects these new purchases, which are inserted below.
                    if (oldPurchaseWrappers.find {it.purchase == purchase} == null) {
                        newPurchases.add(purchase)
                    }
                }
                if(newPurchases.isNotEmpty()) {
                    if(acknowledgePurchases) {
                        // Only this one purchase, the first in the HashSet's iteration order, is
                        // acknowledged and verified in a call; any other new ones are only cached.
                        val purchase = newPurchases.first()
                        // Stored before the request goes out, because the verification callbacks
                        // build the order-id query string from it.
                        pendingOrderID = purchase.orderId
                        val acknowledgePurchaseParams: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                AcknowledgeResponseListener(memberLang, purchase))
                        // Set before enqueue, so the replies that SecureServerBillingClient
                        // handles can reach this repository's onVerification methods.
                        secureServerBillingClient.callback = this@BillingRepository
                        val client = OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS)
                        .build()
                        val customPayload = VerificationRequestCustomPayload(appId, acknowledgePurchases)
                        val payload = VerificationRequestPayload(
                        purchase.orderId,
                        purchase.packageName,
                        purchase.sku,
                        purchase.isAutoRenewing,
                        purchase.purchaseTime,
                        purchase.purchaseToken,
                        customPayload
                        )

                        val jsonPayload = Gson().toJson(payload)
                        val mediaType = secureServerBillingClient.mediaType
                        val requestBody = jsonPayload.toRequestBody(mediaType)
                        val url: String = if (BuildConfig.BUILD_TYPE == "debug" && secureServerBillingClient.globalProps.getProperty("debugInAppBilling") == "1") {
                            secureServerBillingClient.globalProps.getProperty("iabVerificationURL")
                        } else {
                            "https://${secureServerBillingClient.globalProps.getProperty("appServer")}/${memberLang}${secureServerBillingClient.globalProps.getProperty("iabVerificationURL")}"
                        }
                        val request = Request.Builder().url(url).post(requestBody).build()
                        client.newCall(request).enqueue(secureServerBillingClient)
                        // statusType 1 shows the verifying message while the request is in flight.
                        StatusMessage.message = application.getString(R.string.billing_verifyingAndProcessingPaymentMessage)
                        StatusMessage.statusType = 1
                        getStatusLiveData()
                        .postValue(StatusMessage)
                    }
                    // Every new purchase is cached, whether or not it was acknowledged, so the
                    // next call will not treat it as new.
                    CoroutineScope(Job() + Dispatchers.IO).launch {
                        for (purchase in newPurchases) {
                            insert(PurchaseRecordWrapper(purchase))
                        }
                    }
                } else {
                    val lastInvocationTime = application.getSharedPreferences("BillingRepository.Throttle", Context.MODE_PRIVATE)
                            .getLong("lastInvocationTime", 0L)
                    // 120 * 60000 ms is two hours; the stored time is only rewritten once it is at
                    // least that old, and nothing else here reads it.
                    if (lastInvocationTime + (120 * 60_000L) < Date().time) {
                        val editor = application.getSharedPreferences("BillingRepository.Throttle", Context.MODE_PRIVATE).edit()
                        editor.putLong("lastInvocationTime", Date().time)
                        editor.apply()
                    }
                }
            }
        }

    fun getStatusLiveData(): MutableLiveData<StatusMessage> {
        return statusSource
    }
}
