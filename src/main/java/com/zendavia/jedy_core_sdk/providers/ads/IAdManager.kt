/*
 * Defines the ad contract: show interstitials from an activity, build banners from a request, and
 * observe interstitial close events plus interstitial and native status.
 */
package com.zendavia.jedy_core_sdk.providers.ads

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.ads.requests.BannerRequest
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface IAdManager {

    fun showInterstitial(
        activity: AppCompatActivity,
        ignoreCappingMinutes: Boolean = false
    )
    fun createAndShowBanner(lifecycleOwner: LifecycleOwner, bannerRequest: BannerRequest)
    val interstitialAdOnClose: SharedFlow<Unit>
    /**
     * StateFlow keeps the latest status, so late collectors read it at once.
     */
    val interstitialAdStatus: StateFlow<Result<Unit>>
    val nativeAdStatus: StateFlow<Result<Unit>>
}
