/*
 * Runs after an interstitial is dismissed and starts loading the next one on the provider, using
 * the same lifecycle scope.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.lifecycle.LifecycleCoroutineScope

internal class LoadInterstitialDismissed(
    private val provider: AdMobAdProvider,
    private val scope: LifecycleCoroutineScope
) {
    suspend operator fun invoke() {
        // Preload the next interstitial
        provider.loadInterstitial(scope)
    }
}
