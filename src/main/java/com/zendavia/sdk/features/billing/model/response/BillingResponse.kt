/*
 * Wraps a billing response code and sorts it into outcome groups: success, recoverable errors, two
 * failure groups and an already-owned case. A code outside every group makes all checks false.
 */
package com.zendavia.sdk.features.billing.model.response

import com.android.billingclient.api.BillingClient

@JvmInline
value class BillingResponse private constructor(val code: Int) {
    val isOk get() = code == BillingClient.BillingResponseCode.OK

    /**
     * A new set is built on each access; only ERROR and SERVICE_DISCONNECTED count as recoverable.
     */
    val isRecoverableError
        get() = code in setOf(
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        )

    val isNonrecoverableError
        get() = code in setOf(
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
        )

    val isTerribleFailure
        get() = code in setOf(
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
            BillingClient.BillingResponseCode.USER_CANCELED
        )

    /**
     * Combines both failure groups, so recoverable codes and ITEM_ALREADY_OWNED are never
     * failures.
     */
    val isFailure get() = isNonrecoverableError || isTerribleFailure

    /**
     * ITEM_ALREADY_OWNED belongs to no error group and is reported only here.
     */
    val canFailGracefully get() = code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
}
