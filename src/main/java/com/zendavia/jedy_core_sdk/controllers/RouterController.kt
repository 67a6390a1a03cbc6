/*
 * Runs an activity's startup routing. On the first run for an intent, it shows an optional
 * progress overlay and starts ads initialization, and only inside that callback does it request
 * navigation. On later runs it skips straight to onSetupFinished. A boolean intent extra is the
 * only state kept between calls, and back presses are handed to RouterEventHandler as events.
 */
package com.zendavia.jedy_core_sdk.controllers

import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zendavia.jedy_core_sdk.events.RouterEvent
import com.zendavia.sdk.features.ads.bidding.LoadPreloadableAd
import com.zendavia.sdk.features.data.source.app.AppConfigurationDataSource
import com.zendavia.sdk.features.ui.xml.databinding.ZendaviaLayoutProgressBarBinding
import kotlinx.coroutines.launch
import timber.log.Timber

class RouterController private constructor(
    private val appConfig: AppConfigurationDataSource = AppConfigurationDataSource.create(),
    private val eventHandler: RouterEventHandler = RouterEventHandler.create(),
    internal val loadPreloadableAd: LoadPreloadableAd = LoadPreloadableAd.create()
) {
    companion object {
        const val ROUTER_SETUP_KEY = "ROUTER_ALREADY_SETUP_KEY"

        fun create() = RouterController()
    }

    fun handleInitialSetup(
        activity: AppCompatActivity,
        onSetupFinished: (() -> Unit)? = null
    ) {
        // Runs in the activity's lifecycleScope, so if the activity is destroyed first, the work
        // is cancelled and onSetupFinished may never run.
        activity.lifecycleScope.launch {
            setupInitialState(activity)
            // The intent flag marks that the ads setup already ran for this activity
            val alreadySetup = activity.intent.getBooleanExtra(ROUTER_SETUP_KEY, false)
            // The flag is written before branching, so a second call with the same intent takes
            // the early branch. For example, the first call reads false and initializes ads, and
            // the next call reads true and only invokes onSetupFinished, with no navigation event.
            activity.intent.putExtra(ROUTER_SETUP_KEY, true)

            if (alreadySetup) {
                onSetupFinished?.invoke()
            } else {
                Timber.d("handleInitialSetup from $activity")
                val adsInitializerController = AdsInitializerController.create()
                // Navigation and onSetupFinished both wait for this callback, so neither runs
                // until ads initialization reports back.
                adsInitializerController.initialize(
                    activity = activity,
                    adsInitializerCallback = {
                        handleInitialNavigation(activity)
                        onSetupFinished?.invoke()
                    },
                )
            }
        }
    }

    private suspend fun setupInitialState(activity: AppCompatActivity) {
        if (!appConfig.isSplashProgressBarDisabled()) {
            val binding = ZendaviaLayoutProgressBarBinding.inflate(activity.layoutInflater)
            val rootView = binding.root
            val contentViewOld =
                (activity.findViewById<View>(android.R.id.content) as? ViewGroup)
            // If the content root is a ViewGroup, the overlay is stacked on the existing content.
            // Otherwise it replaces the content view.
            contentViewOld?.addView(rootView) ?: activity.setContentView(rootView)
        }
    }

    fun setupBackPressHandling(activity: AppCompatActivity) {
        // Registering with the activity as lifecycle owner ties the callback to its lifecycle.
        // Because it is enabled, every back press goes to the event handler instead of the default
        // finish.
        activity.onBackPressedDispatcher.addCallback(
            activity,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    eventHandler.handleEvent(RouterEvent.BackPressed(activity))
                }
            }
        )
    }

    /**
     * Internal so callers inside the module can trigger the navigation event without repeating
     * setup.
     */
    internal fun handleInitialNavigation(activity: AppCompatActivity) {
        eventHandler.handleEvent(RouterEvent.NavigationRequested(activity))
    }
}
