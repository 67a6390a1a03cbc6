/*
 * Forwards every interstitial load result emitted into this collector to the provider's
 * _interstitialAd stream, so consumers of that stream see the Loading, Success and Error states.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.zendavia.jedy_core_sdk.data.models.Result

import kotlinx.coroutines.flow.FlowCollector

internal class LoadInterstitialCollector(private val provider: AdMobAdProvider) : FlowCollector<Result<InterstitialAd>> {
        override suspend fun emit(value: Result<InterstitialAd>) {
            provider._interstitialAd.emit(value)
        }

}
