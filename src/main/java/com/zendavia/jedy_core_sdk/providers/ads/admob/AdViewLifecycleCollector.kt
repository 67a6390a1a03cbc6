/*
 * Watches user status values and, on PREMIUM, detaches the ad view lifecycle observer so that
 * later lifecycle events no longer reach the ad; any other status is ignored.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.lifecycle.LifecycleOwner
import com.zendavia.jedy_core_sdk.data.models.UserStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

internal class AdViewLifecycleCollector(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: AdViewLifecycleObserver,
    private val scope: CoroutineScope
) : FlowCollector<UserStatus> {
    override suspend fun emit(value: UserStatus) {
        if (value == UserStatus.PREMIUM) {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Cancels the scope passed in, which in collectAdViewUserStatus is the scope running
            // this collection.
            scope.cancel()
        }
    }
}
