/*
 * Holds one purchase record's fields and derives its acknowledgement and purchased status from
 * them, plus a parsed view of its raw JSON.
 */
package com.zendavia.sdk.features.billing.model.purchase

import com.zendavia.sdk.features.billing.extensions.isPurchased
import com.zendavia.sdk.features.shared.JedyShared

data class PurchaseModel(
    val developerPayload: String,
    val originalJson: String,
    val purchaseTime: Long,
    val purchaseToken: String,
    val quantity: Int,
    val signature: String,
    val products: List<String>,
    val isAcknowledged: Boolean,
    val isAutoRenewing: Boolean,
    val purchaseState: Int,
    val packageName: String,
    val accountIdentifier: PurchaseAccountIdentifierModel?,
) {
    /**
     * Parses originalJson with the shared JSON configuration; runCatching swallows any decoding
     * failure and returns null instead of throwing.
     */
    fun originalJsonStringToPojo(): OriginalJsonModel? = runCatching {
        JedyShared.json.decodeFromString(OriginalJsonModel.serializer(), this.originalJson)
    }.getOrNull()

    val isNotAcknowledged get() = !isAcknowledged
    val isPurchased get() = purchaseState.isPurchased
}
