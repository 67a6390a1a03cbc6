/*
 * A plain copy of one Billing pricing phase, where a priceAmountMicros of 0 marks a free trial.
 */
package com.zendavia.sdk.features.billing.model.pricing

data class PricingPhaseModel(
    val billingPeriod: String,
    val formattedPrice: String,
    val priceCurrencyCode: String,
    val billingCycleCount: Int,
    val priceAmountMicros: Long,
    val recurrenceMode: Int
)
