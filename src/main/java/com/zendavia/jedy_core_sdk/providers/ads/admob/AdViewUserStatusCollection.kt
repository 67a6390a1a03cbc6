/*
 * Suspends while collecting the SDK user status flow, passing each value to an
 * AdViewLifecycleCollector bound to this scope, so that a PREMIUM status cancels this same scope.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.lifecycle.LifecycleOwner
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.collectAdViewUserStatus(
    lifecycleOwner: LifecycleOwner,
    observer: AdViewLifecycleObserver
) {
    ZendaViaSDK.getUserStatusFlow().collect(
        AdViewLifecycleCollector(
            lifecycleOwner,
            observer,
            this
        )
    )
}
