/*
 * Sets up AdMob loading by reusing GoogleAdsManager's interstitial, rewarded, banner and native
 * loads, each passed as a suspend block to a LoadWithRetry that decides whether to run it again.
 * Every ad request it builds carries an HTTP timeout. getInstance hands out one shared manager.
 */
package com.zendavia.sdk.features.ads.admob

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.zendavia.sdk.features.ads.bidding.AdType
import com.zendavia.sdk.features.ads.bidding.network.AdNetwork
import com.zendavia.sdk.features.ads.google.GoogleAdsManager

class AdmobAdsManager(private val loadWithRetry: LoadWithRetry = LoadWithRetry.create()) : GoogleAdsManager() {

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads doing the first,
         * unlocked null check.
         */
        @Volatile
        private var instance: AdmobAdsManager? = null

        fun getInstance(): AdmobAdsManager {
            // The second check inside the lock stops two threads that both saw null from each
            // building a manager. The shared instance always uses the default
            // LoadWithRetry.create().
            return instance ?: synchronized(this) {
                instance ?: AdmobAdsManager().also { instance = it }
            }
        }
    }

    override val network: AdNetwork
        get() = AdNetwork.GOOGLE_ADMOB

    override suspend fun loadInterstitialAd(
        context: Context,
        adType: AdType.Fullscreen.Interstitial,
        placement: String,
        priceFloor: Double
    ): Boolean {
        // The parent's load result decides the outcome, and loadWithRetry may invoke the block
        // again when it returns false.
        return loadWithRetry.loadWithRetry {
            super.loadInterstitialAd(context, adType, placement, priceFloor)
        }
    }


    override suspend fun loadRewardedAd(
        context: Context,
        adType: AdType.Fullscreen.Rewarded,
        placement: String,
        priceFloor: Double
    ): Boolean {
        return loadWithRetry.loadWithRetry {
            super.loadRewardedAd(context, adType, placement, priceFloor)
        }
    }

    override suspend fun loadBannerAd(
        context: Context,
        adType: AdType.Display.Banner,
        placement: String,
        size: AdType.Display.Banner.Size,
        containerWidth: Int,
        priceFloor: Double
    ): Boolean {
        return loadWithRetry.loadWithRetry {
            super.loadBannerAd(context, adType, placement, size, containerWidth, priceFloor)
        }
    }

    override suspend fun loadNativeAd(
        adType: AdType.Display.Native,
        placement: String,
        layoutResourceId: Int,
        priceFloor: Double
    ): Boolean {
        return loadWithRetry.loadWithRetry {
            super.loadNativeAd(adType, placement, layoutResourceId, priceFloor)
        }
    }

    /**
     * The timeout of 60000 ms is 60 seconds.
     */
    override fun adRequest(priceFloor: Double): AdRequest {
        return AdRequest.Builder()
            .setHttpTimeoutMillis(60000)
            .build()
    }
}
