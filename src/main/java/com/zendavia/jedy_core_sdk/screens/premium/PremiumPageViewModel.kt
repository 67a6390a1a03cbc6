/*
 * Backs the premium offer screen. It exposes the feature list and the user's premium state as
 * StateFlows, and starts a subscription purchase when the trial button is pressed. On creation it
 * loads the product for the configured in-app SKU in the background and reads the feature list
 * synchronously. The premium flag mirrors the billing cache's premium flow. The purchase path logs
 * analytics, checks billing readiness, then runs the billing flow between setLoading and
 * setNotLoading.
 */
package com.zendavia.jedy_core_sdk.screens.premium

import android.app.Activity
import android.app.Application

import androidx.lifecycle.viewModelScope

import com.android.billingclient.api.BillingClient
import com.zendavia.jedy_core_sdk.screens.BaseOfferViewModel
import com.zendavia.sdk.features.analytics.JedyAnalytics
import com.zendavia.sdk.features.billing.BillingService
import com.zendavia.sdk.features.billing.cache.BillingCache
import com.zendavia.sdk.features.data.data.loadData
import com.zendavia.sdk.features.data.models.OfferFeature
import com.zendavia.sdk.features.data.source.purchase.PurchaseDataSource

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class PremiumPageViewModel(
    private val billingService: BillingService,
    private val purchaseDataSource: PurchaseDataSource,
    private val application: Application,
    private val billingCache: BillingCache,
    jedyAnalytics: JedyAnalytics
) : BaseOfferViewModel(jedyAnalytics, application) {
    /**
     * Empty until loadFeatures runs in init, so collectors may first see an empty list.
     */
    private val _features = MutableStateFlow<PersistentList<OfferFeature>>(persistentListOf())
    val features: StateFlow<PersistentList<OfferFeature>> = _features.asStateFlow()
    /**
     * Starts as false and then re-emits each value from the billing cache's premium flow.
     */
    val isPremium: StateFlow<Boolean> = loadData<Boolean>(false) {
        billingCache.premiumFlow().collect { emit(it) }
    }

    init {
        // The SKU lookup and loadProduct run in a coroutine, so init returns before the product is
        // loaded.
        viewModelScope.launch {
            val sku = purchaseDataSource.getInAppPurchaseSkuName()
            loadProduct(sku)
        }

        loadFeatures()
    }

    private fun loadFeatures() {
        val list = application.getFeatureList()
        _features.value = list.toPersistentList()
    }

    fun onStartTrialClick(
        activity: Activity,
        onBillingNotAvailable: () -> Unit = {},
        onProductNotAvailable: () -> Unit = {}
    ) {
        viewModelScope.launch {
            val sku = purchaseDataSource.getInAppPurchaseSkuName()
            jedyAnalytics.logEvent("offer_free_trail_button_clicked", "product_id", sku)
            // When the client isn't ready, this only restarts the connection and returns without a
            // purchase, so the user must tap again.
            if (billingService.isBillingClientNotReady()) {
                billingService.restartConnection()
                return@launch
            }
            try {
                setLoading()
                billingService.launchBillingFlow(
                    activity,
                    sku,
                    BillingClient.ProductType.SUBS,
                    onBillingNotAvailable = onBillingNotAvailable,
                    onSuccess = {
                        jedyAnalytics.logEvent("in_app_purchase", "sku", sku)
                    },
                    onProductNotAvailable = onProductNotAvailable
                )
                // setNotLoading is called here and in the catch block, so a thrown exception still
                // ends the loading state.
                setNotLoading()
            } catch (e: Exception) {
                e.printStackTrace()
                setNotLoading()
            }
        }
    }

}
