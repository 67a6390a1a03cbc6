package com.zendavia.jedy_core_sdk.providers.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.ads.requests.BannerRequest
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyAdType
import com.zendavia.jedy_core_sdk.providers.analytics.JedyAnalyticsAdType
import com.zendavia.jedy_core_sdk.ui.custom_view.AdPlaceholder
import com.zendavia.jedy_core_sdk.utils.clearAndAddView
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Abstract base class responsible for providing implementation for all ads sdk
 * to interact with ads sdk.
 *
 * @property application The application context.
 */
internal abstract class BaseAdProvider(
    val application: Application,
    val dataSourceManager: DataSourceManager
) {
    companion object {
        private const val PARAM_AD_PROVIDER = "ad_provider"
        private const val PARAM_VALUE = "value"
        private const val PARAM_CURRENCY = "currency"
        private const val PARAM_AD_TYPE = "ad_type"
        private const val PARAM_AD_UNIT_ID = "ad_unit_name"

        private const val EVENT_AD_CLICK = "ad_click"
        private const val EVENT_AD_IMPRESSION = "ad_impression"
    }

    /**
     * Lets subclasses know whether the ad SDK was already initialized, so it can be initialized
     * only once.
     */
    protected var isAdsInitCalled = false

    /**
     * No replay or buffer: emit suspends until collectors receive it, and a close that has no
     * collector is lost.
     */
    protected val _interstitialAdOnClose = MutableSharedFlow<Unit>()
    val interstitialAdOnClose: SharedFlow<Unit> = _interstitialAdOnClose.asSharedFlow()

    /**
     * Type of this ad provider.
     */
    abstract val adProviderType: AdProviderType

    /**
     * Flow that emits the status of a interstitial ad.
     */
    abstract val interstitialAdStatus: StateFlow<Result<Unit>>

    /**
     * Flow that emits the status of a native ad
     */
    abstract val nativeAdStatus: StateFlow<Result<Unit>>

    /**
     * Performs privacy consent actions.
     * Must be called before using any other methods.
     *
     * @param activity The current activity context. Ad providers require an activity to handle consent operations
     * @param consentRequestedCallback The callback that will be called when the consent has been requested
     */
    abstract fun requestPrivacyConsent(
        activity: AppCompatActivity,
        consentRequestedCallback: () -> Unit,
    )

    /**
     * Creates and displays a banner ad in the given activity.
     *
     * @param lifecycleOwner The lifecycle owner.
     * @param bannerRequest The banner request object.
     */
    abstract fun createAndShowBanner(
        lifecycleOwner: LifecycleOwner,
        bannerRequest: BannerRequest,
    )

    /**
     * Shows an interstitial ad in the given activity.
     *
     * @param activity The activity context.
     */
    abstract fun showInterstitial(activity: Activity)

    /**
     * The placeholder height comes from the provider type and ad type, so a given ad slot keeps
     * the same height.
     */
    protected fun getAdPlaceholder(context: Context, adType: JedyAdType): AdPlaceholder {
        return AdPlaceholder(context).apply {
            setCustomHeight(getAdPlaceholderHeight(context, this@BaseAdProvider.adProviderType, adType))
        }
    }

    protected fun <T> manageAdPlaceholderState(
        container: ViewGroup,
        placeholder: AdPlaceholder,
        adLoadingState: Result<out T>
    ) {
        // Placeholder visibility tracks the load state: shimmer while loading, removed on success,
        // cleared on error.
        when (adLoadingState) {
            is Result.Success -> {
                placeholder.stopShimmer()
                // On success only the placeholder is removed, so an ad view already in the
                // container stays.
                container.removeView(placeholder)
            }
            is Result.Loading -> {
                // Loading clears the container first, so a previous ad or placeholder is replaced
                // rather than stacked.
                container.clearAndAddView(placeholder)
                placeholder.startShimmer()
            }
            is Result.Error -> {
                placeholder.stopShimmer()
                // On error every child view is removed, leaving the slot empty instead of showing
                // a stale ad.
                container.removeAllViews()
            }
            is Result.Initial -> {}
        }
    }

    /**
     * Use this method when need to register ad_click event.
     */
    fun trackAdClickedAnalyticsEvent(adUnit: String) {
        // The event carries the provider name and the ad unit under the key "ad_unit_name".
        val eventParams = Bundle().apply {
            putString(PARAM_AD_PROVIDER, this@BaseAdProvider.adProviderType.name)
            putString(PARAM_AD_UNIT_ID, adUnit)
        }
        ZendaViaSDK.event(EVENT_AD_CLICK, eventParams)
    }

    /**
     * Use this method when need to register ad_impression event.
     *
     * @param adUnit Id of ad unit, from which the impression was generated
     * @param adType Type of ad
     */
    fun trackAdImpressionAnalyticsEvent(
        adUnit: String,
        currency: String,
        value: Double,
        adType: JedyAnalyticsAdType
    ) {
        // Impression events also carry revenue value and currency along with the ad type name.
        val eventParams = Bundle().apply {
            putString(PARAM_AD_PROVIDER, adProviderType.name)
            putString(PARAM_AD_UNIT_ID, adUnit)
            putDouble(PARAM_VALUE, value)
            putString(PARAM_CURRENCY, currency)
            putString(PARAM_AD_TYPE, adType.name)
        }

        ZendaViaSDK.event(EVENT_AD_IMPRESSION, eventParams)
        // The full parameter bundle is logged under the shared ads tag for debugging.
        Log.d(AdManager.TAG_AD_MANAGER_LOG, "$EVENT_AD_IMPRESSION event, parameters - $eventParams")
    }
}
