/*
 * Dispatches router events. Navigation requests go straight to NavigationController. Back presses
 * choose between finishing, showing the exit banner dialog, or starting the rate-us flow, based on
 * the exit dialog mode and on whether the activity is the configured home one. Each shown exit
 * flow logs an exit_dialog_displayed analytics event tagged with its type.
 */
package com.zendavia.jedy_core_sdk.controllers

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zendavia.jedy_core_sdk.events.RouterEvent
import com.zendavia.jedy_core_sdk.fragments.ExitDialogFragment
import com.zendavia.sdk.features.analytics.JedyAnalytics
import com.zendavia.sdk.features.data.models.ExitDialogMode
import com.zendavia.sdk.features.data.source.app.AppConfigurationDataSource
import com.zendavia.sdk.features.data.source.exitdialog.ExitDialogDataSource
import kotlinx.coroutines.launch

class RouterEventHandler private constructor(
    private val navigationController: NavigationController = NavigationController.create(),
    private val ratingController: RatingController = RatingController.create(),
    private val exitDialogDataSource: ExitDialogDataSource = ExitDialogDataSource.create(),
    private val appConfig: AppConfigurationDataSource = AppConfigurationDataSource.create(),
    private val jedyAnalytics: JedyAnalytics = JedyAnalytics.create()
) {
    companion object {
        fun create() = RouterEventHandler()
    }

    fun handleEvent(event: RouterEvent) {
        when (event) {
            is RouterEvent.BackPressed -> handleBackPress(event.activity)
            is RouterEvent.NavigationRequested -> navigationController.handleNavigation(event.activity)
        }
    }

    private fun handleBackPress(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            // DISABLED finishes any activity at once, before the home check.
            if (exitDialogDataSource.getExitDialogMode() == ExitDialogMode.DISABLED) {
                activity.finish()
                return@launch
            }

            val currentActivityName = activity.javaClass.name
            val homeActivityName = appConfig.getHomeActivityClassName()

            // The exit dialog is only shown from the home activity; elsewhere back just finishes
            if (!currentActivityName.contains(homeActivityName, ignoreCase = true)) {
                activity.finish()
                return@launch
            }

            // The mode is read a second time here. The DISABLED branch covers a value that changed
            // between the two reads and keeps the when exhaustive.
            when (exitDialogDataSource.getExitDialogMode()) {
                ExitDialogMode.BANNER -> handleBannerExit(activity)
                ExitDialogMode.RATE_US -> handleRateUsExit(activity)
                ExitDialogMode.DISABLED -> activity.finish()
            }
        }
    }

    private fun handleBannerExit(activity: AppCompatActivity) {
        ExitDialogFragment.show(activity)
        jedyAnalytics.logEvent(
            eventName = "exit_dialog_displayed",
            paramName = "type",
            paramValue = "banner"
        )
    }

    private fun handleRateUsExit(activity: AppCompatActivity) {
        // Finishing is left to the rating flow through onExit, rather than done here.
        ratingController.handleRating(
            activity = activity,
            fragmentManager = null,
            onExit = activity::finish
        )
        // Logged right after handleRating returns, whatever the user then does in the flow.
        jedyAnalytics.logEvent(
            eventName = "exit_dialog_displayed",
            paramName = "type",
            paramValue = "rate_us"
        )
    }
}
