/*
 * Binds a bidding display ad into an AdPlaceholder for the life of a LifecycleOwner. The placement
 * config is read on the IO dispatcher, and a BindAdCallback is built that moves the finished ad
 * view into the container. Each time the owner reaches RESUMED, the callbacks are registered in
 * lastAdCallback for the placement. The code then waits on a load already in flight, shows a
 * preloaded ad, or asks biddingManager for a fresh ad. When refresh is on, each refresh starts a
 * new load and, if it fails, puts the bind callback back so a later ad can still land in this
 * container.
 */
package com.zendavia.sdk.features.ads.bidding.binding

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zendavia.sdk.features.ads.bidding.AdCallback
import com.zendavia.sdk.features.ads.bidding.BiddingManager
import com.zendavia.sdk.features.ads.bidding.ShowPreloadedAd
import com.zendavia.sdk.features.ads.bidding.config.BiddingConfigProvider
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines
import com.zendavia.sdk.features.ui.xml.AdPlaceholder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Each default pulls a shared instance or a factory-made helper, so getInstance gives one binder
 * that works with the process-wide BiddingManager; the parameters let other collaborators be
 * passed in.
 */
class AdBindingImplementation(
    private val ioDispatcher: CoroutineDispatcher = ZendaViaCoroutines.ioDispatcher,
    private val biddingManager: BiddingManager = BiddingManager.getInstance(),
    private val showPreloadedAd: ShowPreloadedAd = ShowPreloadedAd.create(),
    private val adRefresh: AdRefresh = AdRefresh.create(),
    private val lastAdCallback: LastAdCallback.Mutable = LastAdCallback.createMutable(),
    private val adLifecycleObservers: AdLifecycleObservers = AdLifecycleObservers.create(),
    private val loadingPlacementsState: LoadingPlacementsState = LoadingPlacementsState.create(),
) {

    /**
     * Returns at once: all work runs in a coroutine on the owner's lifecycleScope, and callback
     * reports loading, shown and failed states as they happen.
     */
    fun bindDisplayAdToContainer(
        activity: Activity,
        container: AdPlaceholder,
        placement: String,
        lifecycleOwner: LifecycleOwner,
        callback: AdCallback.Display,
        isRefreshEnabled: Boolean,
    ) {
        Timber.d("Binding display ad to container for placement: $placement")
        lifecycleOwner.lifecycleScope.launch {
            // A null config ends the coroutine before any shimmer is shown or any callback is
            // called, so the caller hears nothing for an unconfigured placement.
            val config = withContext(ioDispatcher) {
                BiddingConfigProvider.getConfig(placement)
            } ?: return@launch

            // Resolved once here so the first load and every later refresh show the same shimmer
            // layout.
            val shimmerLayoutRes = LayoutRegistryType.layoutResourceIdFromName(config.layout)

            // Re-registered from its own refresh failure path, hence declared before assignment
            lateinit var bindAdCallback: BindAdCallback
            // Called with a finished ad, not tied to how it was obtained: a preload, a fresh load
            // or a refresh can all end here for this placement.
            bindAdCallback = BindAdCallback { displayAd ->
                Timber.d("Display ad is ready to be bound to the container")
                container.hideShimmer()
                container.clean()
                (displayAd.adView.parent as? AdPlaceholder)?.clean()
                container.addView(displayAd.adView)
                // The ad is resumed at once because it is being attached while the owner is
                // resumed, before any observer has fired.
                displayAd.adLifecycleEvents?.resumeAd()
                displayAd.adLifecycleEvents?.let { lifecycleEvents ->
                    adLifecycleObservers.addPausableAdLifecycleObserver(
                        lifecycleOwner = lifecycleOwner,
                        adLifecycleEvents = lifecycleEvents,
                        adPlaceholder = container,
                        adView = displayAd.adView,
                    )
                }
                if (isRefreshEnabled) {
                    // When a refresh fires, the old observers are removed and the shimmer is
                    // shown. A failure callback is then set up that puts back bindAdCallback and
                    // tries a preloaded ad, so the container is not left empty, and a new load is
                    // started that overrides the current one.
                    adRefresh.setupRefresh(
                        placementType = placement,
                        adView = displayAd.adView,
                        refreshInterval = config.refreshInterval,
                        refreshAfterImpressions = config.refreshAfterImpressions,
                        lifecycleOwner = lifecycleOwner,
                        activity = activity,
                        callback = { refreshFailedCallback ->
                            callback.onAdLoading()
                            container.clean()
                            container.showShimmer(shimmerLayoutRes)

                            adLifecycleObservers.removeLifecycleObservers(lifecycleOwner)

                            lastAdCallback.setCallback(
                                placement,
                                callback.copy(
                                    onAdFailed = { error ->
                                        Timber.d("Failed to load display ad on refresh")
                                        container.hideShimmer()
                                        refreshFailedCallback.onAdRefreshFailed()
                                        lastAdCallback.setBindAdCallback(
                                            placement,
                                            bindAdCallback,
                                        )
                                        lifecycleOwner.lifecycleScope.launch {
                                            // Launched on its own because the failure lambda is
                                            // not a suspend function; the outer callback's
                                            // onAdFailed still runs straight after, without
                                            // waiting for this.
                                            showPreloadedAd.showIfAvailable(
                                                activity,
                                                placement,
                                            )
                                        }

                                        callback.onAdFailed(error)
                                    }
                                )
                            )
                            biddingManager.loadAd(
                                activity = activity,
                                placementType = placement,
                                isOverride = true,
                                maxWidth = container.width,
                            )
                        },
                    )
                } else {
                    // Without refresh only the lifecycle events are observed; the container and
                    // view are not handed over as they are in the pausable case.
                    displayAd.adLifecycleEvents?.let { lifecycleEvents ->
                        adLifecycleObservers.addNonRefreshableAdLifecycleObserver(
                            lifecycleOwner = lifecycleOwner,
                            adLifecycleEvents = lifecycleEvents,
                        )
                    }
                }
            }

            // The block runs again on every resume and is cancelled on pause, so callbacks are
            // registered again after each return to the screen, replacing those of any other
            // binding of the same placement.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                lastAdCallback.setBindAdCallback(placement, bindAdCallback)

                // A load already running for this placement is not started twice; only the
                // callbacks and shimmer are attached, and its result reaches this container
                // through bindAdCallback.
                if (loadingPlacementsState.isLoading(placement)) {
                    lastAdCallback.setCallback(
                        placement,
                        callback.copy(
                            onAdFailed = { errorMessage ->
                                Timber.e("Failed to load previous display ad: $errorMessage. Showing preloaded ad if available.")
                                container.hideShimmer()

                                // Show preloaded ad as fallback
                                lifecycleOwner.lifecycleScope.launch {
                                    showPreloadedAd.showIfAvailable(
                                        activity = activity,
                                        placementType = placement,
                                    )
                                }

                                callback.onAdFailed(errorMessage)
                            }
                        )
                    )

                    // Runs after the callbacks are registered, so a result that comes in right
                    // away still finds them.
                    callback.onAdLoading()
                    container.showShimmer(shimmerLayoutRes)
                } else {
                    // Try to show preloaded ad first
                    val didShowAd = showPreloadedAd.showIfAvailable(
                        activity = activity,
                        placementType = placement,
                    )

                    // A preloaded ad is shown at once, so the caller gets onAdShown without ever
                    // seeing onAdLoading.
                    if (didShowAd) {
                        // The plain callback is stored since no failure fallback is needed when
                        // nothing is loading.
                        lastAdCallback.setCallback(placement, callback)
                        callback.onAdShown()
                        Timber.d("Preloaded ad shown for placement: $placement")
                    } else {
                        // No preloaded ad available, load new ad
                        callback.onAdLoading()
                        // The shimmer covers the container until bindAdCallback hides it or the
                        // failure path below does.
                        container.showShimmer(shimmerLayoutRes)
                        // On failure the shimmer is hidden and one more preloaded ad is tried
                        // before the caller hears of the error.
                        lastAdCallback.setCallback(
                            placement,
                            callback.copy(
                                onAdFailed = { errorMessage ->
                                    Timber.e("Failed to load new display ad: $errorMessage. Showing preloaded ad if available.")
                                    container.hideShimmer()

                                    // Show preloaded ad as fallback
                                    lifecycleOwner.lifecycleScope.launch {
                                        showPreloadedAd.showIfAvailable(
                                            activity = activity,
                                            placementType = placement,
                                        )
                                    }

                                    callback.onAdFailed(errorMessage)
                                }
                            )
                        )

                        // maxWidth is the container's width when the call is made.
                        biddingManager.loadAd(
                            activity = activity,
                            placementType = placement,
                            isOverride = true,
                            maxWidth = container.width,
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Volatile makes a write done inside synchronized visible to the unlocked first read in
         * getInstance.
         */
        @Volatile
        private var instance: AdBindingImplementation? = null

        /**
         * Gets the singleton instance of AdBindingImplementation with lazy initialization.
         * Thread-safe using double-checked locking pattern.
         */
        fun getInstance(): AdBindingImplementation {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            return instance ?: synchronized(this) {
                instance ?: AdBindingImplementation().also { instance = it }
            }
        }
    }
}
