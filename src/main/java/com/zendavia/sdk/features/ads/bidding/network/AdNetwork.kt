/*
 * Ties each ad network to a title, an analytics label and factories for its ads manager and
 * network adapter. It also parses configuration strings back into entries. Only APPLOVIN supports
 * bidding and only the two Google networks support post-bidding, so UNKNOWN supports neither.
 */
package com.zendavia.sdk.features.ads.bidding.network

import com.zendavia.sdk.features.ads.bidding.AdsManager

enum class AdNetwork(
    val title: String,
    val analyticsName: String,
    val createAdsManager: () -> AdsManager,
    val createNetworkAdapter: () -> NetworkAdapter,
) {
    APPLOVIN(
        title = "applovin",
        analyticsName = "appLovin",
        createAdsManager = { AdsManager.appLovinAdsManager },
        createNetworkAdapter = { NetworkAdapter.appLovinNetworkAdapter },
    ),

    GOOGLE_ADMOB(
        title = "google_admob",
        analyticsName = "adMob",
        createAdsManager = { AdsManager.adMobAdsManager },
        createNetworkAdapter = { NetworkAdapter.adMobNetworkAdapter },
    ),

    GOOGLE_AD_MANAGER(
        title = "gam",
        analyticsName = "adManager",
        createAdsManager = { AdsManager.adManagerAdsManager },
        createNetworkAdapter = { NetworkAdapter.adManagerNetworkAdapter },
    ),

    UNKNOWN(
        title = "unknown",
        analyticsName = "unknown",
        createAdsManager = { throw Exception("Ad network is unknown, AdsManager couldn't be created") },
        createNetworkAdapter = { throw Exception("Ad network is unknown, AdAdapter couldn't be created") },
    );

    val supportsBidding: Boolean
        get() = listOf(APPLOVIN).contains(this)

    val supportsPostBidding: Boolean
        get() = listOf(GOOGLE_AD_MANAGER, GOOGLE_ADMOB).contains(this)

    companion object {
        // Only the input is lowercased before comparing to titles, so "GAM" yields
        // GOOGLE_AD_MANAGER, while an empty or unmatched string gives UNKNOWN.
        fun fromString(network: String): AdNetwork =
            entries.firstOrNull { network.lowercase() == it.title } ?: UNKNOWN
    }
}
