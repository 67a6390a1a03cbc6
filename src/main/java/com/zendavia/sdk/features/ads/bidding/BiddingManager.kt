/*
 * Runs an ad auction for a named placement and reports the outcome through that placement's
 * callback. A call to loadAd marks the placement as loading and launches a coroutine in the
 * application scope, which fetches the placement's configuration. It then hands off to
 * runPriceBidding, which collects real-time bids, tries post-bidders in configuration order with a
 * price floor and finally falls back to showing the top real-time bid. All helpers are created
 * once and shared by every placement, because the manager is reached only through the singleton
 * returned by getInstance.
 */
package com.zendavia.sdk.features.ads.bidding

import android.app.Activity
import com.zendavia.sdk.features.ads.bidding.binding.LastAdCallback
import com.zendavia.sdk.features.ads.bidding.binding.LayoutRegistryType
import com.zendavia.sdk.features.ads.bidding.binding.LoadingPlacementsState
import com.zendavia.sdk.features.ads.bidding.config.BiddingConfig
import com.zendavia.sdk.features.ads.bidding.config.BiddingConfigProvider
import com.zendavia.sdk.features.ads.bidding.mapper.AdTypeNameMapper
import com.zendavia.sdk.features.ads.bidding.network.AdNetwork
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Main manager for the ad bidding system.
 *
 * This manager:
 * 1. Fetches bidding configurations
 * 2. Collects bids from configured ad networks
 * 3. Determines the highest bid price
 * 4. Attempts to load ads from post-bidders first
 * 5. Falls back to real-time bidders if post-bidding fails
 *
 * ## Usage Example
 *
 * ```kotlin
 * // To load an ad with bidding:
 * BiddingManager.getInstance().loadAd(
 *     activity = this,
 *     placement = "banner_placement",
 *     showWhenLoaded = true,
 *     containerWidth = binding.bannerContainer.width // Optional parameter, defaults to 0
 * )
 * ```
 */
class BiddingManager private constructor() {
    /**
     * Work launched here is tied to the application scope rather than the caller, so an auction
     * keeps running after loadAd returns and after the activity that started it goes away.
     */
    private val coroutineScope = ZendaViaCoroutines.applicationScope
    private val adapterRegistry = AdapterRegistry.getInstance()

    /**
     * Held for the life of the singleton, so bid collection state is shared across all placements.
     */
    private val mixedTypeBids = MixedTypeBids.create()
    private val bidderConfigToAdTypeMapper = AdTypeNameMapper.createAdUnitIdToAdTypeMapper()
    /**
     * Callbacks are looked up by placement name each time a result is reported, never cached
     * across steps.
     */
    private val lastAdCallback = LastAdCallback.create()
    /**
     * Tracks placement names that have an auction in progress; loadAd consults it to drop repeat
     * requests.
     */
    private val loadingPlacementsState = LoadingPlacementsState.create()


    /**
     * Loads an ad with bidding using the specified parameters.
     *
     * @param activity The current activity (required for ad loading)
     * @param placement The name of the placement/identifier for this ad request
     * @param showWhenLoaded Whether to show the ad immediately after loading
     * @param containerWidth Width of the container (defaults to 0)
     */
    fun loadAd(
        activity: Activity,
        placement: String,
        showWhenLoaded: Boolean,
        containerWidth: Int = 0
    ) {
        // Prevent multiple simultaneous loading for the same placement
        if (loadingPlacementsState.isLoading(placement)) {
            // The repeat request returns silently: no callback fires for it, and the running
            // auction reports for the placement.
            Timber.d("$placement ad is already loading. Current loading will be skipped.")
            return
        }

        Timber.d("📣 Starting bidding process for: $placement")

            // The placement is marked as loading before the coroutine starts, so a repeat call sees
            // it at once; the finally block below clears it whether bidding succeeds, fails or
            // throws.
            loadingPlacementsState.addLoadingPlacement(placement)
            coroutineScope.launch {
                try {
                    // Fetch configuration
                    Timber.d("📣 Fetching bidding configuration for: $placement")
                    // Suspends until the configuration arrives; a null result is the only
                    // not-found signal handled here.
                    val config = BiddingConfigProvider.getConfig(placement)
                    if (config == null) {
                        Timber.e("📣 ❌ Bidding configuration not found: $placement")
                        // Returning here still runs the finally block, which clears the loading
                        // mark set above.
                        lastAdCallback.getCallback(placement).onAdFailed("Configuration not found")
                        return@launch
                    }

                    Timber.d("📣 ✅ Configuration loaded with ${config.bidders.size} bidders and ${config.postBidding.size} post-bidders")

                    // Run bidding
                    runPriceBidding(activity, config, placement, showWhenLoaded, containerWidth)
                } catch (e: Exception) {
                    // Any exception from the configuration fetch or bidding ends up here and
                    // becomes a single onAdFailed for the placement, with a fixed fallback text
                    // when the exception has no message.
                    Timber.e(e, "📣 ❌ Error loading ad with bidding for placement: $placement")
                    lastAdCallback.getCallback(placement).onAdFailed(e.message ?: "Unknown error")
                } finally {
                    // Always remove the loading indicator when done
                    loadingPlacementsState.removeLoadingPlacement(placement)
                }
            }
    }

    /**
     * Runs real-time bidding, then post-bidding, and shows or reports the result for the placement.
     */
    private suspend fun runPriceBidding(
        activity: Activity,
        config: BiddingConfig,
        placement: String,
        showWhenLoaded: Boolean,
        containerWidth: Int
    ) {
        // Only fails outright when both lists are empty; with bidders empty but post-bidders
        // present, control continues to bid collection and the branches below.
        if (config.bidders.isEmpty() && config.postBidding.isEmpty()) {
            Timber.e("📣 ❌ No bidders or post-bidders configured")
            lastAdCallback.getCallback(placement).onAdFailed("No bidders configured")
            return
        }

        // Step 1: Run real-time bidding for mixed ad types
        Timber.d("📣 Starting mixed-type real-time bidding process...")
        
        // Use MixedTypeBids to collect bids for different ad types
        val mixedBids = mixedTypeBids.collectMixedTypeBids(activity, config, placement)
        
        // Step 2: Process bids if we have any
        if (mixedBids.isNotEmpty()) {
            // Get the highest bid overall
            val highestBid = mixedBids.maxBy { it.price }
            // maxBy is safe here only because the enclosing branch has checked that the list is
            // not empty; ties keep the first bid found.
            Timber.d("📣 ✅ Highest bid: ${highestBid.price} from ${highestBid.bidder.network}")

            // Step 3: Try post-bidders first with price floor = highest bid price
            for (postBidder in config.postBidding) {
                // Post-bidders are tried strictly in configuration order, and the first successful
                // load ends the whole auction.
                val network = AdNetwork.fromString(postBidder.name)
                val postBidderAdapter = adapterRegistry.getPostBidderAdapter(network)

                if (postBidderAdapter == null) {
                    Timber.d("📣 No adapter found for post-bidder: ${postBidder.name}")
                    continue
                }

                // Calculate price floor based on multiplier
                val priceFloor = highestBid.price * postBidder.priceFloorFactor

                // Set the ad unit ID if needed for post-bidding
                val adUnitId = postBidder.adUnit
                // A post-bidder with an empty ad unit is skipped rather than loaded.
                if (adUnitId.isNotEmpty()) {
                    Timber.d("📣 Trying ${network.name} with price floor: ${highestBid.price}, adUnit: $adUnitId")

                    // Create updated post-bidder with the ad unit ID from config
                    val updatedPostBidder = postBidder.copy(adUnit = adUnitId)

                    // Determine ad type for post-bidding
                    val adTypeForPostBidding = bidderConfigToAdTypeMapper.map(updatedPostBidder.adType, adUnitId)

                    // Use the global timeout value from config for post-bidder loading
                    Timber.d("📣 Setting timeout of ${config.timeout}ms for post-bidder load attempt")
                    // The single configuration timeout applies to each post-bidder attempt
                    // separately, so the total wait can reach the timeout times the number of
                    // post-bidders.
                    val adLoadTimeoutMs = config.timeout

                    // Wrap the loadAd call in a timeout
                    val loadSuccess = withTimeoutOrNull(adLoadTimeoutMs) {
                        // Layout and banner size are resolved from the configuration names on
                        // every attempt and passed along for all ad types.
                        postBidderAdapter.loadAd(
                            activity,
                            adTypeForPostBidding,
                            placement,
                            LayoutRegistryType.layoutResourceIdFromName(config.layout),
                            AdType.Display.Banner.sizeFromString(config.adSize),
                            containerWidth,
                            priceFloor,
                            showWhenLoaded
                        )
                    } ?: false // Return false if we timed out

                    // A null from withTimeoutOrNull has been turned into false above, so a timeout
                    // and an explicit failed load are treated the same and the loop moves on.
                    if (loadSuccess) {
                        Timber.d("📣 ✅ ${network.name} post-bidding ad loaded successfully at price point: ${highestBid.price}")
                        // Success is reported as shown even when showWhenLoaded is false, because
                        // the adapter's true result is the only signal available here.
                        lastAdCallback.getCallback(placement).onAdShown()
                        return
                    } else {
                        Timber.d("📣 ❌ ${network.name} post-bidding failed to load ad at price point: ${highestBid.price}")
                    }
                } else {
                    Timber.d("📣 ❌ Empty ad unit ID for post-bidder: ${postBidder.name} at price point: ${highestBid.price}")
                }
            }

            // Step 4: If all post-bidders fail, use the highest real-time bidder
            Timber.d("📣 Using highest real-time bidder: ${highestBid.bidder.network} with price: ${highestBid.price}")

            // Fullscreen ads are only shown when showWhenLoaded is set
            if (highestBid.adType is AdType.Fullscreen && !showWhenLoaded) {
                // The placement's callback is told that the ad was not shown.
                Timber.d("📣 ❌ Cannot show fullscreen ad, showWhenLoaded flag set to false")
                lastAdCallback.getCallback(placement).onAdFailed("Cannot show fullscreen ad, showWhenLoaded flag set to false")
                return
            }

            // Show the ad
            val success =
                highestBid.bidder.showLoadedAdIfAvailable(activity, highestBid.adType, placement)

            // The callback is fetched again after the show attempt so it reflects the current
            // registration for the placement.
            val callback = lastAdCallback.getCallback(placement)

            // Call the appropriate callback based on the result
            if (success) {
                Timber.d("📣 ✅ Successfully showed ad from highest bidder: ${highestBid.bidder.network}")
                callback.onAdShown()
            } else {
                Timber.e("📣 ❌ Failed to show ad from highest bidder: ${highestBid.bidder.network}")
                callback.onAdFailed("Failed to show ad from highest bidder")
            }
        } else {
            // Step 5: If all bidders failed, try post-bidders with zero price floor
            Timber.d("📣 All real-time bids failed, trying post-bidding with zero price floor")

            // Reached when no real-time bid came back, including when no bidders are configured;
            // post-bidders are again tried in order, but without a floor.
            for (postBidder in config.postBidding) {
                val network = AdNetwork.fromString(postBidder.name)
                Timber.d("📣 Trying post-bidder ${network.name} with zero price floor")
                val postBidderAdapter = adapterRegistry.getPostBidderAdapter(network)

                // Post-bidders without a registered adapter are skipped, and if none remain the
                // loop ends without any load.
                if (postBidderAdapter == null) {
                    Timber.d("📣 No adapter found for post-bidder: ${postBidder.name}")
                    continue
                }

                // Use zero price floor when no winning real-time bid
                val adUnitId = postBidder.adUnit
                // Same empty ad unit rule as the priced loop above: such entries are logged and
                // skipped.
                if (adUnitId.isNotEmpty()) {
                    Timber.d("📣 Using ad unit: $adUnitId for post-bidder: ${postBidder.name}")

                    // Create updated post-bidder with the ad unit ID from config
                    val updatedPostBidder = postBidder.copy(adUnit = adUnitId)

                    // Parse adType string from bidder config to AdType
                    val adTypeForPostBidding = bidderConfigToAdTypeMapper.map(updatedPostBidder.adType, adUnitId)

                    Timber.d("📣 Loading ad from ${network.name} as post-bidder with zero price floor")

                    // Use the global timeout value
                    val adLoadTimeoutMs = config.timeout

                    // Wrap the load call in a timeout
                    val loadSuccess = withTimeoutOrNull(adLoadTimeoutMs) {
                        // Same arguments as the priced attempt except the floor, which is fixed at
                        // 0.0 so any fill is accepted.
                        postBidderAdapter.loadAd(
                            activity,
                            adTypeForPostBidding,
                            placement,
                            LayoutRegistryType.layoutResourceIdFromName(config.layout),
                            AdType.Display.Banner.sizeFromString(config.adSize),
                            containerWidth,
                            0.0,
                            showWhenLoaded
                        )
                    } ?: false // Return false if we timed out

                    // The first post-bidder that loads in time wins and ends the auction with
                    // onAdShown.
                    if (loadSuccess) {
                        Timber.d("📣 ✅ ${network.name} post-bidding ad loaded successfully with zero price floor")
                        lastAdCallback.getCallback(placement).onAdShown()
                        return
                    } else {
                        Timber.d("📣 ❌ ${network.name} post-bidding failed to load ad with zero price floor")
                    }
                } else {
                    Timber.d("📣 ❌ Empty ad unit ID for post-bidder: ${postBidder.name}")
                }
            }

            // Reached only when every post-bidder was missing, skipped, timed out or failed, and
            // no real-time bid existed to fall back on.
            Timber.e("📣 ❌ All bidders and post-bidding failed")
            lastAdCallback.getCallback(placement).onAdFailed("All bidders and post-bidding failed")
        }
    }


    companion object {
        /**
         * Volatile makes a write to the instance visible to other threads, which the unlocked
         * first read in getInstance relies on.
         */
        @Volatile
        private var instance: BiddingManager? = null

        /**
         * Returns the singleton instance of the BiddingManager.
         * This uses double-checked locking to ensure thread safety.
         *
         * @return The singleton instance of BiddingManager
         */
        fun getInstance(): BiddingManager {
            // The first read skips the lock once an instance exists; only callers that see null
            // contend for the monitor.
            return instance ?: synchronized(this) {
                // Logged by every caller that gets into the lock, even when another thread created
                // the instance first and the second null check below finds it.
                Timber.d("📣 Creating new BiddingManager instance")
                // The second check inside the lock keeps two threads that both saw null from
                // building separate managers.
                instance ?: BiddingManager().also { instance = it }
            }
        }
    }
}
