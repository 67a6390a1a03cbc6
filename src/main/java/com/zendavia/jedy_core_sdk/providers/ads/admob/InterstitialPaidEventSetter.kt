/*
 * Attaches a paid-event listener to one loaded interstitial, so its revenue reports reach the
 * provider's analytics under the given ad unit.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.interstitial.InterstitialAd

import kotlinx.coroutines.CoroutineScope

internal class InterstitialPaidEventSetter(
    private val interstitialAd: InterstitialAd,
    private val provider: AdMobAdProvider,
    private val adUnit: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Report paid events for impression revenue tracking.
        interstitialAd.setOnPaidEventListener(InterstitialPaidEventListener(provider, adUnit))
    }
}
