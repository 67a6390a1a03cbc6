/*
 * Base for network-specific ads managers. It tracks initialization with two atomic flags and
 * registers the subclass's network in the shared adapter registry. It also checks whether a cached
 * ad is still young enough and present, and binds a cached display ad to the callback recorded for
 * its placement. Ad state lives in AdStateStorage and is read through a placement mapper built
 * over that same storage.
 */
package com.zendavia.sdk.features.ads.bidding

import android.content.Context

import com.zendavia.sdk.features.ads.bidding.binding.LastAdCallback
import com.zendavia.sdk.features.ads.bidding.mapper.AdTypeNameMapper
import com.zendavia.sdk.features.ads.google.AdStateStorage

import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

abstract class BaseAdsManager<I, R>(
    protected val adStateStorage: AdStateStorage<I, R> = AdStateStorage.create(),
    private val adapterRegistry: AdapterRegistry = AdapterRegistry.getInstance(),
    private val lastAdCallback: LastAdCallback = LastAdCallback.create(),
    private val placementToAdStateMapper: AdTypeNameMapper<String, AdState<*>> = AdTypeNameMapper.createPlacementToAdStateMapper(
        adStateStorage
    ),
) : AdsManager {
    protected val atomicInitialization = AtomicBoolean(false)
    protected val atomicIsInitializing = AtomicBoolean(false)

    private companion object {
        // Ad age limit (10 minutes)
        @Deprecated("TODO: Move this to remote config")
        const val MAX_AD_AGE: Long = 10 * 60L * 1000L
    }

    /**
     * A state older than MAX_AD_AGE is cleared from storage as a side effect. For example, an ad
     * loaded 11 minutes ago is 660000 ms old, which is more than 600000, so the result is false. A
     * state young enough still fails when its instance is null.
     */
    override fun isAdLoaded(adTypeName: String, placement: String): Boolean {
        val adState = placementToAdStateMapper.map(adTypeName, placement)
        val adAge = System.currentTimeMillis() - adState.lastLoadTime
        val isValid = if(adAge > MAX_AD_AGE) {
            Timber.d("Ad age check failed: ${adAge / 1000}s old (max: ${MAX_AD_AGE / 1000}s)")
            adStateStorage.clearAdState(adTypeName, placement)
            false
        } else {
            true
        }
        return isValid && adState.instance != null
    }

    override fun initializeAds(context: Context) {
        // This call sets only atomicIsInitializing, in one atomic step with its check. A second
        // call after that flag is set, or once atomicInitialization is true, registers nothing.
        if (!atomicInitialization.get() && atomicIsInitializing.compareAndSet(false, true)) {
            adapterRegistry.registerAdapter(network)
        }
    }

    override fun isInitialized(): Boolean {
        return atomicInitialization.get()
    }

    override fun isInitializing(): Boolean {
        return atomicIsInitializing.get()
    }

    override fun showLoadedDisplayAd(placement: String) {
        val adState = adStateStorage.getDisplayAdState(placement)
        // Returns without binding when no display ad instance is cached for the placement.
        val ad = adState.instance ?: return
        val bindAdCallback = lastAdCallback.getBindAdCallback(placement)
        bindAdCallback.bindAd(ad)
    }
}
