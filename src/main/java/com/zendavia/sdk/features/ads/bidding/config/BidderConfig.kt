/*
 * Describes one bidder as read by kotlinx.serialization, mapping snake_case keys to properties.
 */
package com.zendavia.sdk.features.ads.bidding.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing price_floor_factor key decodes as 1.2.
 */
@Serializable
data class BidderConfig(
    val name: String,
    @SerialName("ad_unit") val adUnit: String,
    @SerialName("ad_type") val adType: String,
    @SerialName("price_floor_factor") val priceFloorFactor: Double = 1.2
)
