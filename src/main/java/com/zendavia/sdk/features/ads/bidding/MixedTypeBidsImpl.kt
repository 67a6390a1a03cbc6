/*
 * Collects bid prices from every configured bidder at once and returns those that produced a
 * price. Each bidder is first filtered out if its network does not support bidding or has no
 * registered adapter. The rest each get an async job that maps the ad unit to an ad type, asks the
 * adapter for a bid within the configured timeout, and wraps any price in a BidManagerResult. All
 * jobs are awaited together and null outcomes are dropped.
 */
package com.zendavia.sdk.features.ads.bidding

import android.content.Context

import com.zendavia.sdk.features.ads.bidding.binding.LayoutRegistryType
import com.zendavia.sdk.features.ads.bidding.config.BiddingConfig
import com.zendavia.sdk.features.ads.bidding.mapper.AdTypeNameMapper
import com.zendavia.sdk.features.ads.bidding.network.AdNetwork
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

import timber.log.Timber

/**
 * The jobs are started in the injected scope, not in the caller's coroutine, so cancelling the
 * caller cancels only the wait in awaitAll, while the jobs keep running in that scope.
 */
internal class MixedTypeBidsImpl(
    private val coroutineScope: CoroutineScope = ZendaViaCoroutines.applicationScope,
    private val adapterRegistry: AdapterRegistry = AdapterRegistry.instance,
    private val adUnitIdToAdTypeMapper: AdTypeNameMapper<String, AdType> = AdTypeNameMapper.createAdUnitIdToAdTypeMapper()
) : MixedTypeBids {

    /**
     * Collects bids from all bidders that may require different ad types
     */
    override suspend fun collectMixedTypeBids(
        context: Context,
        config: BiddingConfig,
        placement: String
    ): List<BidManagerResult> {
        val results = mutableListOf<BidManagerResult>()

        // Log bid collection start
        Timber.d("\uD83D\uDCE3 Starting to collect mixed-type bids from ${config.bidders.size} bidders")

        // Create a job for each bidder
        val bidJobs = config.bidders.mapNotNull { bidderConfig ->
            val network = AdNetwork.fromString(bidderConfig.name)

            Timber.d("\uD83D\uDCE3 Setting up bid collection for network ${network} with ad type ${bidderConfig.adType}")

            // Skip non-bidding networks
            if (!network.supportsBidding) {
                Timber.d("\uD83D\uDCE3 Skipping bidder ${bidderConfig.name} as it doesn't support bidding")
                // Returning null here means no job is created for this bidder, so it is not
                // counted among the attempts in the summary log.
                return@mapNotNull null
            }

            // Get the adapter for this network
            val bidderAdapter = adapterRegistry.getBidderAdapter(network)
                ?: run {
                    Timber.d("\uD83D\uDCE3 No adapter found for bidder: ${bidderConfig.name}")
                    return@mapNotNull null
                }

            coroutineScope.async {
                // Determine the appropriate ad type for this bidder
                val adType = adUnitIdToAdTypeMapper.map(
                    bidderConfig.adType,
                    bidderConfig.adUnit
                )

                // Use javaClass.simpleName to get the adType name
                val adTypeName = adType.javaClass.simpleName

                Timber.d("\uD83D\uDCE3 Requesting bid from ${network.name} for ad type: $adTypeName with ad unit: ${adType.adUnitId}")

                // The block evaluates to null if config.timeout, in milliseconds, passes first.
                // The layout and size lookups run inside the block, so their time also counts
                // toward the timeout.
                val bidPrice = withTimeoutOrNull(config.timeout) {
                    Timber.d("\uD83D\uDCE3 Waiting for bid from ${network.name} with timeout: ${config.timeout}ms")
                    val layoutResourceId = LayoutRegistryType.layoutResourceIdFromName(
                        config.layout
                    )
                    // One size, taken from config.adSize, is passed to every bidder, whatever ad
                    // type the mapper returned.
                    val sizeFromString = AdType.Display.Banner.sizeFromString(config.adSize)
                    // An exception from one adapter counts as no bid, so it cannot fail the others.
                    try {
                        bidderAdapter.getBid(
                            context,
                            adType, // Use mapped ad type
                            placement,
                            layoutResourceId,
                            sizeFromString
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }

                // Check if the bid was successful
                val validBidPrice = bidPrice?.let {
                    Timber.d("\uD83D\uDCE3 \u2705 Received valid bid from ${network.name} for ad type $adTypeName: $$it")
                    it
                }

                // A null price can come from the timeout, getBid itself or an exception thrown by
                // getBid, and the cases cannot be told apart here.
                if (bidPrice == null) {
                    Timber.d("\uD83D\uDCE3 \u274C No bid received from ${network.name} for ad type $adTypeName: (timed out or failed)")
                }

                validBidPrice?.let {
                    BidManagerResult(bidderAdapter, it, adType)
                }
            }
        }

        // Wait for all jobs to complete
        Timber.d("\uD83D\uDCE3 Waiting for ${bidJobs.size} bid jobs to complete")
        // Results keep the order of the bidders in config. For example, three bidders where one
        // does not support bidding and one times out give two jobs and one valid bid.
        // Add only valid bid results to our list
        val validBids = bidJobs.awaitAll().filterNotNull()
        results.addAll(validBids)

        // Log bid collection completion
        Timber.d("\uD83D\uDCE3 Collected ${validBids.size} valid bids out of ${bidJobs.size} attempts")

        // Log details of each collected bid
        validBids.forEachIndexed { index, result ->
            val bidderName = result.bidder.network
            val price = result.price
            val adTypeName = result.adType.javaClass.simpleName

            // The index starts at zero and counts only the valid bids, not all configured bidders.
            Timber.d("\uD83D\uDCE3 Bid #$index from $bidderName: $$price for ad type: $adTypeName")
        }

        return results
    }

}
