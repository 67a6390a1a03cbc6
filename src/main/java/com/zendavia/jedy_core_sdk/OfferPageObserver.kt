/*
 * Waits for the subscription and one-time purchase details from InAppPurchaseManager, then decides
 * once which offer page, if any, the router should launch, and reports whether one started.
 * observe combines both flows into pairs and shares them with stateIn in the given scope. It
 * cancels that scope after the first pair that matches a branch, so the scope passed in should be
 * one the caller is willing to lose.
 */
package com.zendavia.jedy_core_sdk

import androidx.appcompat.app.AppCompatActivity

import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class OfferPageObserver(
    private val callback: suspend (offerPageActivityStarted: Boolean) -> Unit,
    private val router: Router,
    private val activity: AppCompatActivity,
    private val fromSplashActivity: Boolean
) {
    /**
     * The stateIn sharing coroutine is started in the scope passed in, so cancelling that scope
     * from inside the collector also stops the upstream combine.
     */
    suspend fun observe(coroutineScope: CoroutineScope) {
        InAppPurchaseManager.skuDetails.combine(
            InAppPurchaseManager.skuOneTimeDetails
        ) { skuDetails, skuOneTimeDetails ->
            Pair(skuDetails, skuOneTimeDetails)
        }.stateIn(coroutineScope).collect {
            val skuDetails = it.first
            val skuOneTimeDetails = it.second
            // A pair that matches none of the four combinations is ignored, and the collector
            // waits for the next emission.
            when {
                skuDetails.succeeded && skuOneTimeDetails.succeeded -> {
                    // The one-time page is checked first, so when both checks are true only the
                    // one-time page starts.
                    val offerPageActivityStarted = when {
                        router.shouldShowOfferOnetimePage() -> {
                            router.startOfferOneTimePageActivity(activity, fromSplashActivity)
                            true
                        }
                        router.shouldShowOfferPage(activity) -> {
                            router.startOfferPageActivity(activity, fromSplashActivity)
                            true
                        }
                        else -> false
                    }

                    callback(offerPageActivityStarted)
                    // Cancelling the scope after reporting keeps later emissions from producing
                    // another decision.
                    coroutineScope.cancel()
                }
                // With the one-time details failed, only the regular offer page is considered.
                skuDetails.succeeded && skuOneTimeDetails.failed -> {
                    val offerPageActivityStarted = when {
                        router.shouldShowOfferPage(activity) -> {
                            router.startOfferPageActivity(activity, fromSplashActivity)
                            true
                        }
                        else -> false
                    }

                    callback(offerPageActivityStarted)
                    coroutineScope.cancel()
                }
                // With the subscription details failed, only the one-time page can start.
                skuDetails.failed && skuOneTimeDetails.succeeded -> {
                    val offerPageActivityStarted = when {
                        router.shouldShowOfferOnetimePage() -> {
                            router.startOfferOneTimePageActivity(activity, fromSplashActivity)
                            true
                        }
                        else -> false
                    }

                    callback(offerPageActivityStarted)
                    coroutineScope.cancel()
                }
                // Neither set of details loaded, so no page starts and the callback receives
                // false.
                skuDetails.failed && skuOneTimeDetails.failed -> {
                    callback(false)
                    coroutineScope.cancel()
                }
            }
        }
    }
}
