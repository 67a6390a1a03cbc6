/*
 * Reports a failed interstitial load by emitting Error with the exception into the collector, then
 * logging it under the AdMobProvider tag.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.util.Log

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.zendavia.jedy_core_sdk.data.models.Result

import kotlinx.coroutines.flow.FlowCollector

internal class LoadInterstitialError {
    suspend operator fun invoke(collector: FlowCollector<Result<InterstitialAd>>, e: Throwable){
        collector.emit(Result.Error(e))
        Log.e("AdMobProvider", "Failed to load Interstitial: $e")
    }
}
