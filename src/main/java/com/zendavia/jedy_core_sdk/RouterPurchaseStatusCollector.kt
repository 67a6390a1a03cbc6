/*
 * Turns a purchase status result into a single navigation call on the router, then cancels the
 * given scope. A success navigates with whether the state equals PURCHASED. Other result states
 * are ignored, so collection continues.
 */
package com.zendavia.jedy_core_sdk

import androidx.appcompat.app.AppCompatActivity
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.purchases.PurchaseState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

internal class RouterPurchaseStatusCollector(
    private val router: Router,
    private val activity: AppCompatActivity,
    private val fromSplashActivity: Boolean,
    private val scope: CoroutineScope
) : FlowCollector<Result<PurchaseState>> {

    override suspend fun emit(value: Result<PurchaseState>) {
        when (value) {
            is Result.Success -> {
                val isPurchased = value.data == PurchaseState.PURCHASED
                router.setNavigation(activity, isPurchased, fromSplashActivity)
                scope.cancel()
            }
            is Result.Error -> {
                // An error is routed exactly like a non-purchased state, so navigation still
                // happens.
                router.setNavigation(activity, false, fromSplashActivity)
                scope.cancel()
            }
            else -> {}
        }
    }
}
