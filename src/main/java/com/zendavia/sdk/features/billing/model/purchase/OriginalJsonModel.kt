/*
 * Holds a purchase's JSON fields, all nullable, and works out from the order id whether the
 * purchase is a renewal and, if so, its count.
 */
package com.zendavia.sdk.features.billing.model.purchase

import kotlinx.serialization.Serializable

@Serializable
data class OriginalJsonModel(
    val acknowledged: Boolean?,
    val autoRenewing: Boolean?,
    val orderId: String?,
    val packageName: String?,
    val productId: String?,
    val purchaseState: Int?,
    val purchaseTime: Long?,
    val purchaseToken: String?,
    val quantity: Int?
) {
    fun isRenewed(): Boolean {
        // A null orderId makes the chain null, which isNullOrEmpty treats as empty, giving false;
        // an id with no "..", or nothing after the last "..", also gives false.
        return orderId?.substringAfterLast("..", "").isNullOrEmpty().not()
    }

    /**
     * Returns null for non-renewals, or when the text after the last dot isn't an integer.
     */
    fun getRenewalCount(): Int? {
        if(isRenewed()){
            // Renewal order ids end with "..N", where N is the renewal count
            return orderId?.substringAfterLast(".")?.toIntOrNull()
        }
        return null
    }
}
