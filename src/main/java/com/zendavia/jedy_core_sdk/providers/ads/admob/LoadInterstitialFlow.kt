/*
 * Produces one loaded interstitial into the collector once AdMob has initialized. It reads the
 * configured ad unit and requests the ad. It then makes dismissal preload the next interstitial
 * and attaches the paid-event listener on the main dispatcher. The ad is emitted only after both
 * steps, so every emitted ad already has both hooks.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.lifecycle.LifecycleCoroutineScope

import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LoadInterstitialFlow(
    private val provider: AdMobAdProvider,
    private val scope: LifecycleCoroutineScope
) {
    suspend operator fun invoke(collector: FlowCollector<InterstitialAd>) {
        // Wait for AdMob SDK initialization before loading ads
        provider.waitForAdmobInitialization()
        val adUnit = provider.dataSourceManager.getAdUnitInterstitial()
        val newAd = provider.requestInterstitialAd(provider.application.applicationContext, adUnit)
             // Set up the full-screen content callback
        newAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // The callback cannot suspend, so the reload is launched in the lifecycle scope
                // and stops when that scope is cancelled.
                scope.launch { LoadInterstitialDismissed(provider, scope).invoke() }
            }
        }
        withContext(Dispatchers.Main) { InterstitialPaidEventSetter(newAd, provider, adUnit).invoke(this) }

        collector.emit(newAd)
    }
}
