/*
 * Holds the ad bidding settings that kotlinx.serialization decodes from configuration data. Every
 * property has a default, so a key that is absent from the input leaves that property at its
 * default instead of failing decoding, and the SerialName annotations map the snake_case keys onto
 * multi-word properties.
 */
package com.zendavia.sdk.features.ads.bidding.config

import com.zendavia.sdk.features.ads.bidding.binding.LayoutRegistryType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without SerialName use their own names as keys, such as bidders, layout and timeout;
 * decoding an empty object gives empty bidder lists, a 7500 ms timeout, a 30000 ms refresh
 * interval and a refresh after 2 impressions.
 */
@Serializable
data class BiddingConfig(
    /**
     * The active bidders to use to bid on impressions.
     * Default: Empty list
     */
    val bidders: List<BidderConfig> = emptyList(),

    /**
     * The bidders to use to bid on impressions after the initial bidding has completed.
     * Default: Empty list
     */
    @SerialName("post_bidding")
    val postBidding: List<BidderConfig> = emptyList(),

    /**
     * The name of the layout to use
     * Default: the layout name of NATIVE_MEDIUM_VIEW
     */
    val layout: String = LayoutRegistryType.NATIVE_MEDIUM_VIEW.layoutName,

    /**
     * The size of the ad
     * Default: small
     */
    @SerialName("ad_size")
    val adSize: String = "small",

    /**
     * The maximum time until the bid takes to win
     * Default: 7500 ms
     */
    val timeout: Long = 7500L,

    /**
     * The minimum duration to show the Ad before refreshing
     * Default: 30s. 30000ms
     */
    @SerialName("refresh_interval")
    val refreshInterval: Long = 30000L,

    /**
     * Whether the ad is preloaded on launch
     * Default: false
     */
    @SerialName("preload_on_launch")
    val preloadOnLaunch: Boolean = false,

    /**
     * The number of impressions before bidding again
     * Default: 2
     */
    @SerialName("refresh_after_impressions")
    val refreshAfterImpressions: Int = 2,

)
