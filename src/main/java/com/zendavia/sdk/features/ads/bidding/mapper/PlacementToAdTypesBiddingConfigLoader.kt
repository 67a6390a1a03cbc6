/*
 * Wraps one placement as a suspend lambda over CoroutineScope whose call delegates to
 * BiddingConfigProvider.getConfig, so results share its cache; the receiver scope is ignored.
 */
package com.zendavia.sdk.features.ads.bidding.mapper

import com.zendavia.sdk.features.ads.bidding.config.BiddingConfig
import com.zendavia.sdk.features.ads.bidding.config.BiddingConfigProvider

import kotlinx.coroutines.CoroutineScope

internal class PlacementToAdTypesBiddingConfigLoader(
    private val placement: String
) : suspend CoroutineScope.() -> BiddingConfig? {
    override suspend fun invoke(scope: CoroutineScope): BiddingConfig? {
        return BiddingConfigProvider.getConfig(placement)
    }
}
