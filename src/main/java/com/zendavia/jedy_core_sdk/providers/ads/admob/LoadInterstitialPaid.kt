package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.interstitial.InterstitialAd

import kotlinx.coroutines.CoroutineScope

/**
 * Attaches revenue tracking to one loaded interstitial, tagged with the ad unit it came from.
 */
internal class LoadInterstitialPaid(
    private val interstitialAdNew: InterstitialAd,
    private val provider: AdMobAdProvider,
    private val adUnit: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Report paid events for impression revenue tracking.
        interstitialAdNew.setOnPaidEventListener(LoadInterstitialPaidEventListener(provider, adUnit))
    }
}
