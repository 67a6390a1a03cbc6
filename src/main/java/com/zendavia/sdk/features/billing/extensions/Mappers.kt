/*
 * Converts Play Billing query results into the SDK's own models. mapProducts walks each product,
 * its subscription offers and their pricing phases, and builds nested ProductModel,
 * SubscriptionModel and PricingPhaseModel values while keeping the raw ProductDetails as
 * nativeObject. mapPurchases copies each Purchase field into a PurchaseModel, including optional
 * account identifiers.
 */
package com.zendavia.sdk.features.billing.extensions

import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.zendavia.sdk.features.billing.model.pricing.PricingPhaseModel
import com.zendavia.sdk.features.billing.model.product.ProductModel
import com.zendavia.sdk.features.billing.model.purchase.PurchaseAccountIdentifierModel
import com.zendavia.sdk.features.billing.model.purchase.PurchaseModel
import com.zendavia.sdk.features.billing.model.subscription.SubscriptionModel

fun ProductDetailsResult.mapProducts(): List<ProductModel> {
    // A null productDetailsList becomes an empty list, so this always returns a non-null list.
    // subscriptionsOffers stays null when a product has no subscription offer details, and each
    // SubscriptionModel carries its parent product's productId. The one-time offer goes through
    // toOneTimePurchaseOffer, which builds a model even when the product has no such offer.
    return this.productDetailsList?.map { product ->
        ProductModel(
            productId = product.productId,
            productType = product.productType,
            productName = product.name,
            productDescription = product.description,
            productTitle = product.title,
            oneTimePurchaseOffer = product.oneTimePurchaseOfferDetails.toOneTimePurchaseOffer(),
            subscriptionsOffers = product.subscriptionOfferDetails?.map { offer ->
                SubscriptionModel(
                    basePlanId = offer.basePlanId,
                    offerId = offer.offerId,
                    offerTags = offer.offerTags,
                    offerToken = offer.offerToken,
                    pricingPhases = offer.pricingPhases.pricingPhaseList.map { pricingPhase ->
                        PricingPhaseModel(
                            billingPeriod = pricingPhase.billingPeriod,
                            formattedPrice = pricingPhase.formattedPrice,
                            priceCurrencyCode = pricingPhase.priceCurrencyCode,
                            billingCycleCount = pricingPhase.billingCycleCount,
                            priceAmountMicros = pricingPhase.priceAmountMicros,
                            recurrenceMode = pricingPhase.recurrenceMode
                        )
                    },
                    productId = product.productId
                )
            },
            nativeObject = product
        )
    } ?: emptyList()
}

/**
 * Unlike mapProducts, a null input returns null rather than an empty list, and an empty input maps
 * to an empty list.
 */
fun List<Purchase>?.mapPurchases(): List<PurchaseModel>? {
    return this?.map { purchase ->
        PurchaseModel(
            developerPayload = purchase.developerPayload,
            originalJson = purchase.originalJson,
            purchaseTime = purchase.purchaseTime,
            purchaseToken = purchase.purchaseToken,
            quantity = purchase.quantity,
            signature = purchase.signature,
            products = purchase.products,
            isAcknowledged = purchase.isAcknowledged,
            isAutoRenewing = purchase.isAutoRenewing,
            purchaseState = purchase.purchaseState,
            packageName = purchase.packageName,
            accountIdentifiers = purchase.accountIdentifiers?.let {
                // Built only when the purchase has account identifiers, otherwise
                // accountIdentifiers stays null. Both identifier values are copied as given.
                PurchaseAccountIdentifierModel(
                    obfuscatedProfileId = it.obfuscatedProfileId,
                    obfuscatedAccountId = purchase.accountIdentifiers?.obfuscatedAccountId
                )
            }
        )
    }
}
