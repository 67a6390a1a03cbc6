/*
 * Emits Loading into the given interstitial result collector, marking the start of a load before
 * an ad or an error arrives.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.zendavia.jedy_core_sdk.data.models.Result

import kotlinx.coroutines.flow.FlowCollector

internal class LoadInterstitialCollectLoading {
        suspend operator fun invoke(collector: FlowCollector<Result<InterstitialAd>>){
            collector.emit(Result.Loading)
        }
}
