/*
 * Suspends while collecting the SDK user status flow through a TemplateViewLifecycleCollector
 * bound to this scope, so that a PREMIUM status detaches the observer and cancels this scope.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.lifecycle.LifecycleOwner
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.collectTemplateViewUserStatus(
    lifecycleOwner: LifecycleOwner,
    observer: TemplateViewLifecycleObserver
) {
    ZendaViaSDK.getUserStatusFlow().collect(
        TemplateViewLifecycleCollector(
            lifecycleOwner,
            observer,
            this
        )
    )
}
