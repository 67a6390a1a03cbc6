/*
 * Binds a placement to a suspend CoroutineScope function that returns its BiddingConfig from
 * BiddingConfigProvider, or null when none is found or valid; the scope goes unused.
 */
package com.zendavia.sdk.features.ads.bidding.mapper

import com.zendavia.sdk.features.ads.bidding.config.BiddingConfig
import com.zendavia.sdk.features.ads.bidding.config.BiddingConfigProvider

import kotlinx.coroutines.CoroutineScope

internal class PlacementToAdNetworksBiddingConfigLoader(
    private val placement: String
) : suspend CoroutineScope.() -> BiddingConfig? {
    override suspend fun invoke(scope: CoroutineScope): BiddingConfig? {
        return BiddingConfigProvider.getConfig(placement)
    }
}
