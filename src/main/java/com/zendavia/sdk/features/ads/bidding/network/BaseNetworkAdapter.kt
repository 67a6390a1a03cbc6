/*
 * Shows an already loaded ad through the wrapped ads manager, choosing the show call by ad type,
 * and returns whether a show was started. The network is read from that same manager.
 */
package com.zendavia.sdk.features.ads.bidding.network

import android.app.Activity
import com.zendavia.sdk.features.ads.bidding.AdType
import com.zendavia.sdk.features.ads.bidding.AdsManager
import timber.log.Timber

abstract class BaseNetworkAdapter(
    private val adsManager: AdsManager
) : NetworkAdapter {

    override val network: AdNetwork get() = adsManager.network

    override fun showLoadedAdIfAvailable(activity: Activity, adType: AdType, placement: String): Boolean {
        // The check is keyed by the ad type's name plus the placement, so false comes back unless
        // that exact pair has a loaded ad.
        if (!adsManager.isAdLoaded(adType.name, placement)) {
            Timber.d("No preloaded ad available for placement $placement")
            return false
        }
        when (adType) {
            is AdType.Fullscreen.Rewarded -> {
                adsManager.showRewardedAd(activity, adType, placement)
                return true
            }
            is AdType.Fullscreen.Interstitial -> {
                adsManager.showInterstitialAd(activity, adType, placement)
                return true
            }
            is AdType.Display -> {
                adsManager.showLoadedDisplayAd(placement)
                return true
            }
        }
        Timber.d("Error showing preloaded ad: ${adType.adUnitId}")
        return false
    }
}
