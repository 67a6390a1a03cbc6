/*
 * Reacts to the end of billing client setup: an OK response starts the purchase status and product
 * detail queries in sequence, while any other response pushes an error to all three result flows.
 */
package com.zendavia.jedy_core_sdk.providers.purchases

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.zendavia.jedy_core_sdk.data.models.Result

internal suspend fun InAppPurchaseManager.handleBillingSetupFinished(
    billingResult: BillingResult
) {
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        getPurchaseStatus()
        getSkuDetails(false)
        getFullPriceSkuDetails()
        getSkuDetails(true)
    } else {
        // This error is shared by both product detail flows, while purchase status gets its own
        // equal instance.
        val error = Result.Error(IllegalStateException("Play Services are not available"))
        _purchaseStatus.emit(Result.Error(IllegalStateException("Play Services are not available")))
        _skuDetails.emit(error)
        _skuOneTimeDetails.emit(error)
    }
}
