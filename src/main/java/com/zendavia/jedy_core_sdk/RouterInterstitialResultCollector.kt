/*
 * Reacts to the interstitial load result. A loaded ad is shown, and navigation waits for its close
 * event. A load error navigates right away. In both cases the given scope is cancelled after
 * navigating, and other result states are ignored.
 */
package com.zendavia.jedy_core_sdk

import androidx.appcompat.app.AppCompatActivity
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.ads.AdManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

internal class RouterInterstitialResultCollector(
    private val activity: AppCompatActivity,
    private val navigateAfterInterstitial: suspend () -> Unit,
    private val scope: CoroutineScope
) : FlowCollector<Result<Unit>> {

    override suspend fun emit(value: Result<Unit>) {
        when (value) {
            is Result.Success -> {
                AdManager.showInterstitial(activity)
                // The close flow never completes; collection ends when the scope is cancelled.
                AdManager.interstitialAdOnClose.collect {
                    // Navigating before cancelling matters: if this collector runs in that scope,
                    // any suspension after the cancel would throw.
                    navigateAfterInterstitial()
                    scope.cancel()
                }
            }
            is Result.Error -> {
                navigateAfterInterstitial()
                scope.cancel()
            }
            else -> {}
        }
    }
}
