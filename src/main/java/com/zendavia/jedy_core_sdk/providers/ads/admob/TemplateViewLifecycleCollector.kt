/*
 * Watches user status values and, on PREMIUM, detaches the TemplateView lifecycle observer so the
 * owner's later destroy no longer reaches the view; any other status is ignored.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.lifecycle.LifecycleOwner
import com.zendavia.jedy_core_sdk.data.models.UserStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

internal class TemplateViewLifecycleCollector(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: TemplateViewLifecycleObserver,
    private val scope: CoroutineScope
) : FlowCollector<UserStatus> {
    override suspend fun emit(value: UserStatus) {
        if (value == UserStatus.PREMIUM) {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Cancels the scope passed in, which in collectTemplateViewUserStatus is the scope
            // running this collection.
            scope.cancel()
        }
    }
}
