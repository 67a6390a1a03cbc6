/*
 * Defines the billing contract: readiness checks, connection restart and shutdown, product lookup
 * by id, and a purchase flow that reports its outcome through callbacks.
 */
package com.zendavia.sdk.features.billing

import android.app.Activity
import com.zendavia.sdk.features.billing.model.product.ProductModel

interface BillingService {

    val isBillingClientReady: Boolean
    /**
     * Derived by negating isBillingClientReady, so implementations supply only that one property.
     */
    val isBillingClientNotReady: Boolean
        get() = isBillingClientReady.not()

    fun restartConnection()
    suspend fun endConnection()

    suspend fun launchBillingFlow(
        activity: Activity,
        productId: String,
        productType: String,
        onBillingNotAvailable: () -> Unit,
        onFail: (() -> Unit)? = null,
        onSuccess: (() -> Unit)? = null,
        onProductNotAvailable: (() -> Unit)? = null
    )

    suspend fun findProductById(productId: String): ProductModel?

    companion object {
        // Every call delegates to AndroidBillingService.getInstance().
        fun create(): BillingService {
            return AndroidBillingService.getInstance()
        }
    }
}
