/*
 * Feeds purchase-state results into the data source's user status, so it can be passed as the
 * collector of a purchase-state flow.
 */
package com.zendavia.jedy_core_sdk.providers.purchases

import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.data.models.UserStatus

import kotlinx.coroutines.flow.FlowCollector

internal class UserStatusCollector(
    private val manager: InAppPurchaseManager
) : FlowCollector<Result<PurchaseState>> {
    override suspend fun emit(value: Result<PurchaseState>) {
        // Error results are ignored, so the stored status stays unchanged.
        if (value is Result.Success) {
            manager.dataSourceManager.updateUserStatus(
                if (value.data == PurchaseState.PURCHASED) UserStatus.PREMIUM else UserStatus.FREE
            )
        }
    }
}
