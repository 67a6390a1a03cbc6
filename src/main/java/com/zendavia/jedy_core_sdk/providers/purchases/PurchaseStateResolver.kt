/*
 * Maps one purchase to its PurchaseState by handing it to the manager's handlePurchase.
 */
package com.zendavia.jedy_core_sdk.providers.purchases

import com.android.billingclient.api.Purchase

internal suspend fun InAppPurchaseManager.resolvePurchaseState(
    purchase: Purchase
): PurchaseState {
    return handlePurchase(purchase)
}
