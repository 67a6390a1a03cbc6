/*
 * Describes one subscription plan or offer of a product, with its identifiers, tags, token and
 * pricing phases.
 */
package com.zendavia.sdk.features.billing.model.subscription

import com.zendavia.sdk.features.billing.model.pricing.PricingPhaseModel

data class SubscriptionModel(
    val basePlanId: String,
    val offerId: String?,
    val offerTags: List<String>,
    val offerToken: String,
    val pricing: List<PricingPhaseModel>,
    val productId: String,
)
