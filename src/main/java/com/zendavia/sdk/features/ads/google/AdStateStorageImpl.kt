/*
 * Keeps the latest interstitial, rewarded and display ad for each placement in three concurrent
 * maps. Each entry is stamped with its store time and price floor. Setters overwrite whatever a
 * placement held, and getters return an empty AdState when nothing is stored.
 */
package com.zendavia.sdk.features.ads.google

import com.zendavia.sdk.features.ads.bidding.AdState
import com.zendavia.sdk.features.ads.bidding.binding.DisplayAd
import java.util.concurrent.ConcurrentHashMap

internal class AdStateStorageImpl<I : Any, R : Any> : AdStateStorage<I, R> {
    private val interstitialAdStates: ConcurrentHashMap<String, AdState<I>> = ConcurrentHashMap()
    /**
     * On a miss, getOrDefault builds a fresh empty AdState without inserting it, so the maps only
     * grow through the setters.
     */
    override fun getInterstitialAdState(placement: String): AdState<I> =
        interstitialAdStates.getOrDefault(placement, AdState())

    override fun setInterstitialAdState(
        placement: String,
        interstitialAd: I,
        priceFloor: Double
    ) {
        // The timestamp marks when the ad was stored here, not when the network finished loading
        // it.
        val now = System.currentTimeMillis()
        interstitialAdStates[placement] = AdState(interstitialAd, now, priceFloor)
    }

    private val rewardedAdStates: ConcurrentHashMap<String, AdState<R>> = ConcurrentHashMap()
    override fun getRewardedAdState(placement: String): AdState<R> =
        rewardedAdStates.getOrDefault(placement, AdState())

    override fun setRewardedAdState(placement: String, rewardedAd: R, priceFloor: Double) {
        val now = System.currentTimeMillis()
        rewardedAdStates[placement] = AdState(rewardedAd, now, priceFloor)
    }

    private val displayAdStates: ConcurrentHashMap<String, AdState<DisplayAd>> = ConcurrentHashMap()
    override fun getDisplayAdState(placement: String): AdState<DisplayAd> =
        displayAdStates.getOrDefault(placement, AdState())

    override fun setDisplayAdState(placement: String, displayAd: DisplayAd, priceFloor: Double) {
        val now = System.currentTimeMillis()
        displayAdStates[placement] = AdState(displayAd, now, priceFloor)
    }

    override fun clearAdState(adTypeName: String, placement: String) {
        // Removal runs at once, so a store right after this call is kept. Only the map that holds
        // adTypeName's ads is cleared for the placement.
        when (adTypeName) {
            "interstitial" -> interstitialAdStates.remove(placement)
            "rewarded" -> rewardedAdStates.remove(placement)
            "banner", "native" -> displayAdStates.remove(placement)
        }
    }
}
