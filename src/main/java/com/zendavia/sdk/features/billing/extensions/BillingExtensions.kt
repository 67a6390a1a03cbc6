/*
 * Helpers over Play Billing data that treat a zero-priced phase as a free trial, check a purchase
 * state, map a nullable one-time offer, and run a suspending action only when a flag is true.
 */
package com.zendavia.sdk.features.billing.extensions

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.zendavia.sdk.features.billing.model.pricing.PricingPhaseModel
import com.zendavia.sdk.features.billing.model.purchase.OneTimePurchaseOfferDetailsModel

/**
 * Returns true as soon as any phase costs 0 micros, and an empty list gives false.
 */
val List<PricingPhaseModel>.hasFreeTrial: Boolean
    get() {
        if (this.isEmpty()) return false
        this.forEach { pricingPhase ->
            if (pricingPhase.isFreeTrial()) return true
        }
        return false
    }

val Int.isPurchased: Boolean
    get() = this == Purchase.PurchaseState.PURCHASED

private fun PricingPhaseModel.isFreeTrial(): Boolean = this.priceAmountMicros == 0L

/**
 * A null receiver still yields a model, with all three fields set to null.
 */
fun ProductDetails.OneTimePurchaseOfferDetails?.toOneTimePurchaseOffer(): OneTimePurchaseOfferDetailsModel {
    return OneTimePurchaseOfferDetailsModel(
        formattedPrice = this?.formattedPrice,
        priceAmountMicros = this?.priceAmountMicros,
        priceCurrencyCode = this?.priceCurrencyCode
    )
}

suspend fun Boolean.onAcknowledged(action: suspend () -> Unit) {
    if (this) action()
}
