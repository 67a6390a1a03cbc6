/*
 * Holds the state for the subscription offer screen. It exposes purchase status and subscription
 * details from `InAppPurchaseManager` as StateFlows that start at `Result.Initial`. A loading flag
 * set by the UI combines with the purchase status to enable the purchase button. A collector
 * started in `init` logs a show event whenever details load successfully.
 */
package com.zendavia.jedy_core_sdk.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager
import com.zendavia.jedy_core_sdk.providers.purchases.PurchaseState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class OfferPageViewModel : ViewModel() {
    /**
     * `WhileSubscribed` collects upstream only while this flow has collectors; otherwise it keeps
     * the last value.
     */
    val purchaseStatus = InAppPurchaseManager.purchaseStatus
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(),
            Result.Initial
        )

    val skuDetails = InAppPurchaseManager.skuDetails
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(),
            Result.Initial
        )

    private val _loadingState = MutableStateFlow(false)
    val loadingState = _loadingState.asStateFlow()

    /**
     * Call with true before starting a purchase flow to disable the button. It stays disabled
     * until false is set again.
     */
    fun setLoading(loading: Boolean) {
        _loadingState.value = loading
    }

    /**
     * True only when purchase state is NOT_PURCHASED and loading is false; false before any upstream
     * value arrives.
     */
    val purchaseBtnEnabled = combine(
        purchaseStatus,
        loadingState
    ) { result, loading ->
        result.value == PurchaseState.NOT_PURCHASED && !loading
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(),
        initialValue = false
    )

    init {
        viewModelScope.launch {
            // Collecting here subscribes for the ViewModel's lifetime, so `skuDetails` upstream
            // never stops. Each distinct Success value logs one `offer_show_page` event with its
            // sku.
            skuDetails.collect {
                when(it){
                    is Result.Success -> {
                        // log an event that the offer page was shown
                        ZendaViaSDK.event(
                            "offer_show_page",
                            "product_id",
                            it.data.sku,
                        )
                    }
                    else -> {
                        // ignore status
                    }
                }
            }
        }
    }

}
