/*
 * Loads an interstitial ad as a flow pipeline and hands each result to the provider's collector.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.lifecycle.LifecycleCoroutineScope
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry

internal class LoadInterstitialCoroutine(
    private val provider: AdMobAdProvider,
    private val scope: LifecycleCoroutineScope?
) {
    suspend fun run() {
        // The start action sits upstream of retry, so a failed attempt re-runs it, and retries = 1
        // allows at most two attempts. The catch step only sees a failure once the retry predicate
        // declines or the retry is used up. The map's non-null cast makes a null emission throw,
        // and that failure goes through the same retry and catch path.
        flow (interstitialAdBlock(provider, scope))
            .map { ad -> Result.Success(ad as InterstitialAd) }
            .onStart(interstitialOnStartAction())
            .retry(retries = 1, predicate = interstitialRetryAction())
            .catch(interstitialCatchAction())
            .collect(InterstitialAdCollector(provider))
    }
}
