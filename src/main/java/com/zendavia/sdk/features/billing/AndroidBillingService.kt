/*
 * Keeps a premium status cache in line with what the user owns on Google Play and starts purchase
 * flows for configured products. Building the object creates a billing client and connects it;
 * once setup succeeds, one coroutine loads subscription and in-app product details from
 * purchaseDataSource into productCache while another re-reads owned purchases. Purchases reach
 * checkPremiumStatusForPurchases in two ways: from a query in processPurchases, or from the client
 * listener in onPurchase. That method acknowledges purchased items where needed and applies or
 * removes premium per product. The billingClient field is replaced on every reconnect, so each
 * call reads it fresh, and getInstance hands out one shared instance.
 */
package com.zendavia.sdk.features.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.zendavia.sdk.features.billing.cache.BillingCache
import com.zendavia.sdk.features.billing.extensions.mapProducts
import com.zendavia.sdk.features.billing.extensions.mapPurchases
import com.zendavia.sdk.features.billing.extensions.onAcknowledged
import com.zendavia.sdk.features.billing.model.ProductIdTypeModel
import com.zendavia.sdk.features.billing.model.product.ProductModel
import com.zendavia.sdk.features.billing.model.purchase.PurchaseModel
import com.zendavia.sdk.features.billing.model.response.asBillingResponse
import com.zendavia.sdk.features.data.source.purchase.PurchaseDataSource
import com.zendavia.sdk.features.shared.DebugMode
import com.zendavia.sdk.features.shared.context.applicationContext
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Implementation of [BillingService] for Android platform using Google Play Billing Library.
 *
 * This class manages the lifecycle of [BillingClient] and provides methods for
 * purchase flows, product details querying, and subscription management.
 *
 * Usage:
 * ```
 * // Automatic initialization (lazy)
 * val billingService = AndroidBillingService.getInstance()
 * ```
 *
 * @property applicationScope Coroutine scope for background billing operations
 * @property context Application context for Billing client
 * @property isDebuggingEnabled Whether to enable detailed logging
 * @property billingCache Cache for premium status
 * @property purchaseDataSource DataSource for fetching product configurations
 */
internal class AndroidBillingService(
    private val applicationScope: CoroutineScope = ZendaViaCoroutines.applicationScope,
    private val context: Context = applicationContext,
    private val isDebuggingEnabled: Boolean = DebugMode.isDebugEnabled,
    private val billingCache: BillingCache = BillingCache.create(),
    private val purchaseDataSource: PurchaseDataSource = PurchaseDataSource.create(),
) : BillingService {

    /**
     * Thread-safe cache for product details.
     * Uses ConcurrentHashMap for concurrent access from multiple coroutines.
     */
    private val productCache = ConcurrentHashMap<String, ProductModel>()

    /**
     * Google Play Billing client instance.
     */
    private var billingClient: BillingClient = createBillingClient()

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below billingClient; placed above it, initialize would read a field that is not yet set.
     */
    init {
        initialize()
    }

    // ============================================================
    // PUBLIC API
    // ============================================================

    override fun isBillingClientReady(): Boolean {
        return billingClient.isReady()
    }

    override fun restartConnection() {
        // A new client is built instead of reconnecting the old one, and the builder registers
        // onPurchase on it again; initialize then connects it asynchronously.
        billingClient = createBillingClient()
        initialize()
    }

    override suspend fun endConnection() {
        // When the client is not ready, nothing is called and the current client is left as it is.
        if (isBillingClientReady()) {
            billingClient.endConnection()
        }
    }

    override suspend fun launchBillingFlow(
        activity: Activity,
        productId: String,
        productType: String,
        onBillingNotAvailable: () -> Unit,
        onFail: (() -> Unit)?,
        onSuccess: (() -> Unit)?,
        onProductNotAvailable: (() -> Unit)?,
    ) {
        // The flow is not retried after reconnecting, so the caller has to launch it again once
        // the client is ready.
        if (isBillingClientNotReady()) {
            onBillingNotAvailable()
            restartConnection()
            return
        }
        // On a cache miss this may suspend through both product queries and their retry delays
        // before returning.
        val productModel = findProductById(productId)
        if (productModel != null) {
            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productModel.productDetails)

            // Subscriptions need an offer token, so the product's first one is used; any other
            // productType string launches without a token.
            if (productType == BillingClient.ProductType.SUBS) {
                productParams.setOfferToken(productModel.firstOfferTokenForProduct)
            }
            val productList = listOf(productParams.build())

            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productList)
                .build()
            // This result only tells whether the purchase screen opened; the purchase itself
            // arrives later through onPurchase.
            val responseCode = billingClient.launchBillingFlow(activity, flowParams)
            val billingResponse = responseCode.asBillingResponse(
                key = "launchBillingFlow",
                isDebuggingEnabled = isDebuggingEnabled
            )
            // Owned purchases of this type are re-read, and onSuccess runs once for each purchase
            // that gets premium applied, which can include items bought earlier.
            if (billingResponse.isOk) {
                processPurchases(
                    productTypes = arrayOf(productType),
                    onSuccess = onSuccess
                )

            } else {
                onFail?.invoke()
            }
        } else {
            // The caller is told before the refresh runs, so the refreshed cache only helps a
            // later call.
            onProductNotAvailable?.invoke()
            // Products may not be cached, query them now
            queryProductDetails(productIdTypes = purchaseDataSource.getSubsProductIdTypeModels())
            queryProductDetails(productIdTypes = purchaseDataSource.getInAppProductIdTypeModels())
        }
    }

    // ============================================================
    // PRIVATE IMPLEMENTATION
    // ============================================================

    private fun initialize() {
        // An already connected client is not reconnected, which makes repeated calls cheap.
        if (isBillingClientReady()) return
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    // Each disconnect builds a fresh client and starts a new connection through
                    // restartConnection.
                    restartConnection()
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    billingResult.asBillingResponse(
                        key = "onBillingSetupFinished",
                        isDebuggingEnabled = isDebuggingEnabled
                    )
                    // Only an OK setup triggers loading; for other codes the result is only passed
                    // through asBillingResponse.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Separate coroutines keep product loading, which may wait through retry
                        // delays, from holding back the restore of purchases.
                        applicationScope.launch(ZendaViaCoroutines.ioDispatcher) {
                            queryProductDetails(productIdTypes = purchaseDataSource.getSubsProductIdTypeModels())
                            queryProductDetails(productIdTypes = purchaseDataSource.getInAppProductIdTypeModels())
                        }
                        applicationScope.launch(ZendaViaCoroutines.ioDispatcher) {
                            processPurchases(
                                productTypes = arrayOf(
                                    BillingClient.ProductType.SUBS,
                                    BillingClient.ProductType.INAPP
                                )
                            )
                        }
                    }
                }
            }
        )
    }

    private suspend fun processPurchases(productTypes: Array<String>, onSuccess: (() -> Unit)? = null) {
        if (isBillingClientNotReady()) {
            return
        }
        // Each type is queried in turn, since queryPurchasesAsync suspends until its result is in.
        val asyncPurchasesResults = productTypes.map { type ->
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(type)
                .build()
            billingClient.queryPurchasesAsync(params)
        }

        // Types whose query failed are dropped. If every type fails, billingCache is not touched
        // at all, so the stored premium status is kept.
        val successPurchases = asyncPurchasesResults.filter { result ->
            result.billingResult.asBillingResponse(
                key = "processPurchases",
                isDebuggingEnabled = isDebuggingEnabled
            ).isOk
        }

        // If at least one type succeeded, its purchases decide the status. For example, SUBS
        // returning OK with no purchases while INAPP fails gives an empty list, which clears all
        // premium.
        if (successPurchases.isNotEmpty()) {
            val purchases = successPurchases.flatMap { it.purchasesList }

            val purchaseModelList = mapPurchases(purchases = purchases)

            Timber.d("processPurchases for purchases $purchaseModelList")

            purchaseModelList.checkPremiumStatusForPurchases(
                onPremiumRemovalFor = billingCache::removePremiumForProducts,
                onPremiumAppliedFor = { purchaseModel ->
                    billingCache.applyPremiumForProducts(ids = purchaseModel.products)
                    onSuccess?.invoke()
                },
                onRemoveAllPremium = billingCache::removeAllPremiumForProducts,
            )
        }
    }

    /**
     * The billing client calls this for purchase updates, and purchases may be null. The work
     * moves to an IO coroutine because the premium check suspends.
     */
    private fun onPurchase(billingResult: BillingResult, purchases: List<Purchase>?) {
        val purchaseModelList = mapPurchases(purchases = purchases)

        val billingResponse = billingResult.asBillingResponse(
            key = "onPurchase",
            isDebuggingEnabled = isDebuggingEnabled
        )

        // For a non-OK result the cache is left unchanged.
        if (billingResponse.isOk) {
            applicationScope.launch(ZendaViaCoroutines.ioDispatcher) {
                purchaseModelList.checkPremiumStatusForPurchases(
                    onPremiumRemovalFor = billingCache::removePremiumForProducts,
                    onPremiumAppliedFor = { purchaseModel ->
                        billingCache.applyPremiumForProducts(ids = purchaseModel.products)
                    },
                    onRemoveAllPremium = billingCache::removeAllPremiumForProducts,
                )
            }
        }
    }

    /**
     * The product list is re-queried after each failure, up to maxRetries extra attempts. Each
     * attempt that gets results writes them into productCache itself.
     */
    private suspend fun queryProductDetails(
        productIdTypes: List<ProductIdTypeModel>,
        retryAttempt: Int = 0,
        maxRetries: Int = 5
    ) {
        // An empty list returns at once, with no query and no retry.
        if (productIdTypes.isEmpty()) return

        val productList = productIdTypes.map { productIdTypeModel ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productIdTypeModel.productId)
                .setProductType(productIdTypeModel.productType)
                .build()
        }
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)

        // An exception from the query becomes null and is handled like a failed response, so it is
        // retried too.
        val subsProductsDetailResult = runCatching {
            billingClient.queryProductDetails(queryProductDetailsParams.build())
        }.getOrNull()

        // Only an OK response makes mapProducts run; anything else counts as no products.
        val availableProducts = if (subsProductsDetailResult
                ?.billingResult
                ?.asBillingResponse(
                    key = "queryProductSubsDetails",
                    isDebuggingEnabled = isDebuggingEnabled
                )?.isOk == true
        ) {
            subsProductsDetailResult.mapProducts()
        } else emptyList()

        // Exponential backoff capped at 5 s, plus up to 1 s of random jitter
        if (availableProducts.isEmpty() && retryAttempt < maxRetries) {
            // Attempt 0 waits 1000 to 1999 ms, attempt 1 waits 2000 to 2999, and attempt 2 waits
            // 4000 to 4999. Attempts 3 and 4 hit the 5000 cap, so each waits 5000 to 5999. Giving
            // up after all five retries takes about 17 to 22 seconds.
            val delayMs = minOf(1000L * (1L shl retryAttempt), 5000L) + Random.nextLong(0, 1000)
            Timber.d("Retry attempt ${retryAttempt + 1}/$maxRetries with delay ${delayMs}ms")
            delay(delayMs)
            // The nested call caches whatever it finds. In this frame availableProducts stays
            // empty, so the block below does nothing after the retry returns.
            queryProductDetails(productIdTypes, retryAttempt + 1, maxRetries)
        }

        if (availableProducts.isNotEmpty()) {
            Timber.d("Billing available products $availableProducts")
            availableProducts.forEach {
                // Entries are keyed by productId, and a later result replaces the entry for the
                // same id. Nothing ever removes entries.
                productCache[it.productId] = it
            }
        }
    }

    /**
     * For each purchase, an item that is purchased and acknowledged gets premium at once. An
     * unacknowledged purchased item is acknowledged first, and its premium is applied through the
     * onAcknowledged callback on that Boolean result. Any other state, such as pending, removes
     * premium for the purchase's products.
     */
    private suspend fun List<PurchaseModel>?.checkPremiumStatusForPurchases(
        onPremiumAppliedFor: suspend (purchase: PurchaseModel) -> Unit,
        onPremiumRemovalFor: suspend (products: List<String>) -> Unit,
        onRemoveAllPremium: suspend () -> Unit,
    ) {
        // A null or empty list means nothing is owned, so all premium is cleared.
        if (this.isNullOrEmpty()) {
            onRemoveAllPremium()
        } else {
            this.forEach { purchaseModel ->
                if (purchaseModel.isAcknowledged && purchaseModel.isPurchased) {
                    onPremiumAppliedFor(purchaseModel)
                } else if (!purchaseModel.isAcknowledged && purchaseModel.isPurchased) {
                    acknowledgePurchase(purchaseModel.purchaseToken)
                        .onAcknowledged(
                            onAcknowledged = {
                                onPremiumAppliedFor(purchaseModel)
                            }
                        )
                } else {
                    onPremiumRemovalFor(purchaseModel.products)
                }
            }
        }
    }

    /**
     * The result is false without any request when the client is not ready, and true only on an OK
     * response.
     */
    private suspend fun acknowledgePurchase(purchaseToken: String): Boolean {
        if (isBillingClientNotReady()) {
            return false
        }
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        val billingResult = billingClient.acknowledgePurchase(acknowledgePurchaseParams)

        val billingResponse = billingResult.asBillingResponse(
            key = "acknowledgePurchase",
            isDebuggingEnabled = isDebuggingEnabled
        )

        return billingResponse.isOk
    }

    /**
     * A miss queries both product lists, even when other ids are cached. For example, with only
     * "a" cached, asking for "b" runs both queries, and the result is null if "b" is still absent
     * afterwards.
     */
    override suspend fun findProductById(productId: String): ProductModel? {
        if (productCache.isEmpty() || productCache.containsKey(productId).not()) {
            queryProductDetails(
                productIdTypes = purchaseDataSource.getSubsProductIdTypeModels()
            )
            queryProductDetails(
                productIdTypes = purchaseDataSource.getInAppProductIdTypeModels()
            )
        }
        return productCache[productId]
    }

    /**
     * Pending purchases are enabled for one-time products and prepaid plans, so purchases can
     * arrive before they reach the purchased state; checkPremiumStatusForPurchases treats those as
     * not premium.
     */
    private fun createBillingClient(): BillingClient {
        return BillingClient.newBuilder(context)
            .setListener(::onPurchase)
            .enablePendingPurchases(
                PendingPurchasesParams
                    .newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build()
            )
            .build()
    }

    // ============================================================
    // SINGLETON ACCESS
    // ============================================================

    companion object {
        /**
         * The match is case-sensitive and finds either spelling anywhere in a string.
         */
        internal val ONE_TIME_PURCHASE_IDENTIFIER = Regex("onetime|one_time")

        /**
         * Volatile makes sure a thread reading INSTANCE outside the lock sees the fully assigned
         * reference.
         */
        @Volatile
        private var INSTANCE: BillingService? = null

        /**
         * Get the singleton instance of [AndroidBillingService].
         *
         * Creates the instance on first access (lazy initialization).
         *
         * @return The BillingService instance
         */
        fun getInstance(): BillingService {
            // The check inside the lock stops two threads that both saw null from each creating an
            // instance.
            return INSTANCE ?: synchronized(this) {
                // This log runs whenever the locked path is entered, even when another thread
                // created the instance just before.
                Timber.d("📣 Creating new BiddingManager instance")
                INSTANCE ?: AndroidBillingService().also { INSTANCE = it }
            }
        }
    }
}
