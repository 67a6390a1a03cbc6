/*
 * Fetches the bidding configuration for one fixed placement by delegating to BiddingConfigProvider
 * on invocation.
 */
package com.zendavia.sdk.features.ads.bidding

import com.zendavia.sdk.features.ads.bidding.config.BiddingConfig
import com.zendavia.sdk.features.ads.bidding.config.BiddingConfigProvider

internal class BiddingConfigFetcher(private val placement: String) {
    suspend operator fun invoke(): BiddingConfig = BiddingConfigProvider.getConfig(placement)
}
