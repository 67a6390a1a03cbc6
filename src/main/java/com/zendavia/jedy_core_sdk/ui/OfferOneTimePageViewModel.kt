/*
 * Drives a one-time offer screen with a seconds countdown and mirrors the purchase manager's state
 * to the UI. `init` starts two coroutines in `viewModelScope`: one ticks `timer` each second until
 * the stored end time and then fires `onTimeEnd`, the other logs a show event whenever one-time
 * product details load. Purchase status and the three product-detail streams are turned into
 * StateFlows that start at `Result.Initial`. `purchaseBtnEnabled` combines purchase status with
 * the UI-set loading flag.
 */
package com.zendavia.jedy_core_sdk.ui

import android.text.format.DateUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager
import com.zendavia.jedy_core_sdk.providers.purchases.PurchaseState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime

internal class OfferOneTimePageViewModel : ViewModel() {
    /**
     * Remaining time as text from `DateUtils.formatElapsedTime` ("MM:SS", or "H:MM:SS" from an
     * hour up); null until the first tick.
     */
    private val _timer = MutableStateFlow<String?>(null)
    val timer = _timer.asStateFlow()

    /**
     * No replay, so an emission made while nothing collects is not kept for later collectors.
     */
    private val _onTimeEnd = MutableSharedFlow<Unit>()
    val onTimeEnd = _onTimeEnd.asSharedFlow()

    /**
     * `WhileSubscribed` collects upstream only while something collects this flow.
     */
    val purchaseStatus = InAppPurchaseManager.purchaseStatus
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(),
            Result.Initial
        )

    val skuDetails = InAppPurchaseManager.skuOneTimeDetails
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(),
            Result.Initial
        )

    val skuDetailsSubs = InAppPurchaseManager.skuDetails
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(),
            Result.Initial
        )

    val skuFullPriceDetails = InAppPurchaseManager.skuFullPriceDetails
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(),
            Result.Initial
        )

    /**
     * Set by the UI through `setLoading`; while true, `purchaseBtnEnabled` stays false.
     */
    private val _loadingState = MutableStateFlow(false)
    val loadingState = _loadingState.asStateFlow()

    fun setLoading(loading: Boolean) {
        _loadingState.value = loading
    }

    /**
     * Enabled only once the purchase state reads NOT_PURCHASED and no load is in progress; starts
     * false until both sources emit.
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
            // Read once, so a later change to the stored end time does not affect a countdown
            // already running.
            var endTime = DataSourceManager.INSTANCE.getOfferOneTimeEndTime()
            var time = LocalDateTime.now()

            // If the end time has already passed, the loop body never runs and `onTimeEnd` fires
            // at once.
            while (time.isBefore(endTime)){
                time = time.plusSeconds(1)
                // The clock is read only once, and this moves it ahead one second per tick. For an
                // end 90 s away, the first tick shows 89 s as "01:29". The integer division drops
                // partial seconds.
                val duration = Duration.between(time, endTime)
                _timer.emit(DateUtils.formatElapsedTime(duration.toMillis()/1000))
                delay(1000)
            }
            _onTimeEnd.emit(Unit)
        }

        viewModelScope.launch {
            // This collector holds a subscription for the ViewModel's lifetime, which keeps
            // `skuDetails` upstream active. Because StateFlow drops equal values, a show event is
            // logged once per distinct Success value.
            skuDetails.collect {
                when(it){
                    is Result.Success -> {
                        // log an event that the offer page was shown
                        ZendaViaSDK.event(
                            "offer_onetime_show_page",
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
