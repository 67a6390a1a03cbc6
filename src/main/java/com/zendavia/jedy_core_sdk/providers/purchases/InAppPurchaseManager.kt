/*
 * Keeps Play Billing results in StateFlows that begin as Result.Initial and are filled by the
 * query methods or by purchase updates. init must run first: it builds the client, starts
 * collecting purchaseStatus with UserStatusCollector, then connects. Billing calls that take
 * callbacks are wrapped with suspendCoroutine so callers can await them in order. Purchase updates
 * and getPurchaseStatus both write _purchaseStatus, so the most recent write decides the status.
 */
package com.zendavia.jedy_core_sdk.providers.purchases

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Play Billing for the SDK: the purchase status and the product details of the configured SKUs,
 * as flows for the Router and the offer pages. Every purchase result is stored as the user status.
 */
object InAppPurchaseManager {
    /**
     * MainScope runs on the main dispatcher with a SupervisorJob, so one failed launch does not
     * cancel the others; nothing here cancels the scope.
     */
    private val scope = MainScope()
    /**
     * Set only by init; purchase and every query use it, so calling them before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * A getter, so DataSourceManager.INSTANCE is read on each access and not captured when this
     * object is created.
     */
    internal val dataSourceManager get() = DataSourceManager.INSTANCE

    /**
     * As a StateFlow, it does not deliver a value equal to the current one again, and new
     * collectors get the latest value at once.
     */
    internal val _purchaseStatus = MutableStateFlow<Result<PurchaseState>>(Result.Initial)
    internal val purchaseStatus: StateFlow<Result<PurchaseState>> = _purchaseStatus.asStateFlow()

    /**
     * Filled by getSkuDetails(false).
     */
    internal val _skuDetails = MutableStateFlow<Result<SkuDetails>>(Result.Initial)
    internal val skuDetails: StateFlow<Result<SkuDetails>> = _skuDetails.asStateFlow()

    /**
     * Filled by getSkuDetails(true).
     */
    internal val _skuOneTimeDetails = MutableStateFlow<Result<SkuDetails>>(Result.Initial)
    internal val skuOneTimeDetails: StateFlow<Result<SkuDetails>> = _skuOneTimeDetails.asStateFlow()

    /**
     * Private, unlike the other mutable flows here, so only getFullPriceSkuDetails writes it.
     */
    private val _skuFullPriceDetails = MutableStateFlow<Result<SkuDetails>>(Result.Initial)
    internal val skuFullPriceDetails: StateFlow<Result<SkuDetails>> = _skuFullPriceDetails.asStateFlow()

    // A cancelled or failed purchase flow changes nothing, so the last status stays.
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // emit suspends, so it runs in a coroutine. With several purchases each is emitted in
            // order, but StateFlow conflates values, so a slow collector may see only the last
            // one.
            scope.launch {
                purchases.forEach { _purchaseStatus.emit(Result.Success(resolvePurchaseState(it))) }
            }
        }
    }

    fun init(application: Application) {
        // The billing library requires enablePendingPurchases before build, and build throws
        // without it.
        billingClient = BillingClient.newBuilder(application)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        // This collection runs for as long as the scope does, which here is the life of the
        // process.
        scope.launch { purchaseStatus.collect(UserStatusCollector(this@InAppPurchaseManager)) }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The setup callback is not a suspend function, so the suspending handler is
                // launched in the scope.
                scope.launch { handleBillingSetupFinished(billingResult) }
            }

            override fun onBillingServiceDisconnected() {
                // Not reconnected: the flows keep their last values.
            }
        })
    }

    /**
     * Only starts the purchase flow; the outcome arrives later through purchasesUpdatedListener,
     * which updates the status only on an OK response.
     */
    fun purchase(activity: Activity, skuDetails: SkuDetails) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
    }

    /**
     * Owned subscriptions and in-app products together: any paid one makes the user PURCHASED.
     * A failed query gives an error, never NOT_PURCHASED.
     */
    internal suspend fun getPurchaseStatus() {
        // The queries run one after the other, subscriptions first, and each suspends until its
        // callback resumes it.
        val subscriptions = queryPurchases(BillingClient.SkuType.SUBS)
        val inAppProducts = queryPurchases(BillingClient.SkuType.INAPP)
        // Example: subscriptions return OK but the in-app query fails, so the result is an Error
        // and not a status drawn from subscriptions alone.
        if (subscriptions == null || inAppProducts == null) {
            _purchaseStatus.emit(Result.Error(IllegalStateException("Purchases could not be queried")))
            return
        }
        val states = (subscriptions + inAppProducts).map { resolvePurchaseState(it) }
        _purchaseStatus.emit(
            Result.Success(
                when {
                    // PURCHASED ranks above PENDING: [PENDING, PURCHASED] gives PURCHASED,
                    // [PENDING, UNKNOWN] gives PENDING, and no purchases at all gives
                    // NOT_PURCHASED.
                    PurchaseState.PURCHASED in states -> PurchaseState.PURCHASED
                    PurchaseState.PENDING in states -> PurchaseState.PENDING
                    else -> PurchaseState.NOT_PURCHASED
                }
            )
        )
    }

    /**
     * false: the offer page's SKU, a subscription or else an in-app product; true: the one-time
     * offer's in-app SKU.
     */
    internal suspend fun getSkuDetails(oneTime: Boolean) {
        if (oneTime) {
            // The one-time SKU is queried only as INAPP, with no subscription fallback.
            _skuOneTimeDetails.emit(querySkuDetails(dataSourceManager.getOnetimeDefaultSku(), BillingClient.SkuType.INAPP))
        } else {
            val sku = dataSourceManager.getInAppPurchaseSkuName()
            val details = querySkuDetails(sku, BillingClient.SkuType.SUBS)
            // If the SUBS query fails or finds nothing, the INAPP result is emitted whether or not
            // it succeeds, so an Error here comes from the INAPP query.
            _skuDetails.emit(if (details is Result.Success) details else querySkuDetails(sku, BillingClient.SkuType.INAPP))
        }
    }

    internal suspend fun getFullPriceSkuDetails() {
        // Queried only as INAPP; a failure leaves an Error in skuFullPriceDetails.
        _skuFullPriceDetails.emit(querySkuDetails(dataSourceManager.getFullPriceSku(), BillingClient.SkuType.INAPP))
    }

    /**
     * A paid purchase is acknowledged first if it is not yet (Play refunds unacknowledged ones).
     */
    internal suspend fun handlePurchase(purchase: Purchase): PurchaseState {
        // Any Play state other than PURCHASED or PENDING maps to UNKNOWN. The result of
        // acknowledge is not inspected, so PURCHASED is returned whatever acknowledgement returns.
        return when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                if (!purchase.isAcknowledged) acknowledge(purchase)
                PurchaseState.PURCHASED
            }
            Purchase.PurchaseState.PENDING -> PurchaseState.PENDING
            else -> PurchaseState.UNKNOWN
        }
    }

    /**
     * A continuation may be resumed only once, so this relies on the library calling the callback
     * once.
     */
    private suspend fun acknowledge(purchase: Purchase): BillingResult = suspendCoroutine { continuation ->
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { continuation.resume(it) }
    }

    /**
     * Returns null for any non-OK response, so callers can tell a failed query from an empty list
     * of purchases.
     */
    private suspend fun queryPurchases(skuType: String): List<Purchase>? = suspendCoroutine { continuation ->
        billingClient.queryPurchasesAsync(skuType) { billingResult, purchases ->
            continuation.resume(if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) purchases else null)
        }
    }

    /**
     * Asks for a single SKU and keeps only the first details entry; a null or empty list counts as
     * failure even when the response is OK.
     */
    private suspend fun querySkuDetails(sku: String, skuType: String): Result<SkuDetails> = suspendCoroutine { continuation ->
        val skuList = listOf(sku)
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            val skuDetails = skuDetailsList?.firstOrNull()
            continuation.resume(
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                    Result.Success(skuDetails)
                } else {
                    Result.Error(IllegalStateException("No details for SKU " + skuList.joinToString(transform = skuToCharSequence)))
                }
            )
        }
    }
}
