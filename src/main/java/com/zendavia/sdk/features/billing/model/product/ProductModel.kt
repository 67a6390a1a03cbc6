/*
 * Wraps a billing product's details and picks offer tokens and display prices from its
 * subscription offers or its one-time offer. getFirstOfferTokenForProduct calls findOfferToken
 * twice: first accepting only offers whose pricing reports a free trial, then any offer with this
 * productId. It throws if neither call finds one.
 */
package com.zendavia.sdk.features.billing.model.product

import com.android.billingclient.api.ProductDetails
import com.zendavia.sdk.features.billing.extensions.hasFreeTrial
import com.zendavia.sdk.features.billing.model.purchase.OneTimePurchaseOfferDetailsModel
import com.zendavia.sdk.features.billing.model.subscription.SubscriptionModel

data class ProductModel(
    val productId: String,
    val productType: String,
    val name: String,
    val description: String,
    val title: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetailsModel?,
    val subscriptionOfferDetails: List<SubscriptionModel>?,
    val productDetails: ProductDetails // Store the original reference
) {

    fun getFirstOfferTokenForProduct(): String {
        // First choice - an offer token with a free trial
        val offerToken = findOfferToken(productId, true)

        // Second choice - NO free trial
        return offerToken
            ?: findOfferToken(productId, false) ?: throw IllegalStateException("Offer not available, please check your Play store setup for $productId - $name")
    }

    // Finds the offer token for the product, optionally restricted to offers with a free trial.
    private fun findOfferToken(productId: String, onlyFreeTrial: Boolean): String? {
        // Returns the first matching offer in list order, or null when subscriptionOfferDetails is
        // null or no offer's productId matches. With onlyFreeTrial false, the trial check is
        // skipped.
        return subscriptionOfferDetails?.firstOrNull { sub ->
            (!onlyFreeTrial || sub.pricing.hasFreeTrial) && sub.productId == productId
        }?.offerToken
    }

    fun subscriptionPrice(): String? {
        // Uses the first pricing entry of the first offer, so list order decides which price is
        // shown.
        return this.subscriptionOfferDetails?.firstOrNull()?.pricing?.firstOrNull()?.formattedPrice
    }

    fun oneTimeOfferPrice(): String? {
        return this.oneTimePurchaseOfferDetails?.formattedPrice
    }

    fun hasFreeTrial(productId: String): Boolean {
        val subscription = subscriptionOfferDetails?.find { it.productId == productId }
        // Only the first offer with this productId is checked, and a missing offer gives false.
        return subscription?.pricing?.hasFreeTrial ?: false
    }

    fun leastPricedOfferToken(): String? {
        var leastPricedOffer: String? = null
        if (!this.subscriptionOfferDetails.isNullOrEmpty()) {
            // Starting at Long.MAX_VALUE lets any priced entry win the first comparison.
            var leastPricedOfferValue = Long.MAX_VALUE

            for (offer in this.subscriptionOfferDetails) {
                for (pricing in offer.pricing) {
                    // Every pricing entry of every offer is compared, and strict less-than keeps
                    // the earlier offer on ties. For example, amounts 9990000 and then 4990000
                    // select the second offer's token.
                    if (pricing.priceAmountMicros < leastPricedOfferValue) {
                        leastPricedOfferValue = pricing.priceAmountMicros
                        leastPricedOffer = offer.offerToken
                    }
                }
            }
        }
        // Null when there are no offers or no offer has pricing entries.
        return leastPricedOffer
    }

}
