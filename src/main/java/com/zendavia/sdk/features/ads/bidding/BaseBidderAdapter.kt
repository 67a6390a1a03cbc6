/*
 * Turns a callback-based bid request into a suspending call that returns the bid as a Double, or
 * null on failure. getBid first makes sure the network SDK is initialized, starting initialization
 * if none is in progress and polling for it. Only then does it suspend, launch requestBid and
 * resume once the callback reports success, converted by convertRevenueToBid, or an error.
 */
package com.zendavia.sdk.features.ads.bidding

import android.content.Context

import com.zendavia.sdk.features.ads.bidding.network.BaseNetworkAdapter
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Base class for [BidderAdapter] implementations.
 *
 * To implement a bidder Adapter for a specific advertising network, make sure to inherit from this class.
 *
 * @property adsManager The instance of the [BidderAdsManager] to be used for initialization and managing ads.
 * @property coroutineScope The [CoroutineScope] in which coroutines are launched and managed.
 *
 * @param adsManager The instance of the [BidderAdsManager] to be used for initialization and managing ads.
 * @param coroutineScope The [CoroutineScope] in which coroutines are launched and managed.
 */
internal abstract class BaseBidderAdapter(
    private val adsManager: BidderAdsManager,
    private val coroutineScope: CoroutineScope = ZendaViaCoroutines.applicationScope
) : BaseNetworkAdapter(adsManager), BidderAdapter {
    /**
     * Returns null without requesting a bid when the SDK is still not initialized after the wait
     * in ensureInitialized.
     */
    override suspend fun getBid(context: Context, adType: AdType, placement: String, layoutResourceId: Int, size: AdType.Display.Banner.Size?): Double? = if (ensureInitialized(context)) {
        suspendCoroutine { continuation ->
            val callback = BidCallback(
                onSuccess = { revenue ->
                    val bid = convertRevenueToBid(revenue)

                    Timber.d("${adType.name} ad bid loaded with bid: $bid")
                    continuation.resume(bid)
                },
                onError = { reason ->
                    Timber.e("Failed to load ${adType.name} ad bid: $reason")
                    continuation.resume(null)
                }
            )

            // requestBid runs in the adapter's scope rather than the caller's, and
            // suspendCoroutine is not cancellable, so getBid keeps waiting until a callback
            // resumes it.
            coroutineScope.launch {
                requestBid(adType, placement, layoutResourceId, callback, size, context)
            }
        }
    } else {
        Timber.e("$network SDK failed to initialize")
        null
    }

    /**
     * Returns true at once if already initialized; otherwise it polls up to five times, one second
     * apart, so a caller waits about five seconds before the final check.
     */
    private suspend fun ensureInitialized(context: Context): Boolean {
        if (adsManager.isInitialized()) {
            return true
        }

        // Skipped while initialization is underway, so a second initialization is not started.
        if (!adsManager.isInitializing()) {
            Timber.d("Try to initialize $network SDK again")
            adsManager.initializeAds(context)
        }

        // wait until the sdk is initialized
        // we're gonna wait 5 seconds max
        repeat(5) {
            if (adsManager.isInitialized()) {
                return true
            }

            Timber.d("Wait for $network SDK initialization")
            kotlinx.coroutines.delay(1000)
        }

        return adsManager.isInitialized()
    }
}
