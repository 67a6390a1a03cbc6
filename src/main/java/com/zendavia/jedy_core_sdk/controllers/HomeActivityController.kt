/*
 * Routes the user from any activity to the app's configured home activity and shows the rate-us
 * dialog once that screen is in front. startHomeActivity matches the configured class name against
 * the activities declared in the manifest and launches the match with the interstitial flag in its
 * extras. On the first recorded launch it may seed the offer, one-time-offer and rating session
 * counters, and it stores the first-launch time. scheduleRateUsDialog runs on the shared
 * application scope and hands the dialog to the current activity's own lifecycle scope.
 */
package com.zendavia.jedy_core_sdk.controllers

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.zendavia.jedy_core_sdk.currentActivity
import com.zendavia.sdk.features.data.source.app.AppActivityDataSource
import com.zendavia.sdk.features.data.source.app.AppConfigurationDataSource
import com.zendavia.sdk.features.data.source.offer.OfferPageDataSource
import com.zendavia.sdk.features.data.source.purchase.PurchaseDataSource
import com.zendavia.sdk.features.data.source.rating.RatingDataSource
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import timber.log.Timber

/**
 * The constructor is private, so instances come only from the companion create(), which fills
 * every dependency from its default factory.
 */
class HomeActivityController private constructor(
    private val appConfig: AppConfigurationDataSource = AppConfigurationDataSource.create(),
    private val coroutineScope: CoroutineScope = ZendaViaCoroutines.applicationScope,
    internal val ratingController: RatingController = RatingController.create(),
    internal val ratingDataSource: RatingDataSource = RatingDataSource.create(),
    private val appActivityDataSource: AppActivityDataSource = AppActivityDataSource.create(),
    private val purchaseDataSource: PurchaseDataSource = PurchaseDataSource.create(),
    private val offerPageDataSource: OfferPageDataSource = OfferPageDataSource.create(),
){
    private fun isHomeActivity(activity: Activity, expectedClassName: String): Boolean {
        // A case-insensitive substring test on the fully qualified class name, so a configured
        // "Home" matches "com.app.HomeActivity" and any other class containing it. Activities that
        // are not AppCompatActivity are always rejected.
        if(activity is AppCompatActivity && activity.javaClass.name.contains(expectedClassName, ignoreCase = true)){
            return true
        }
        return false
    }

    fun scheduleRateUsDialog(){
        coroutineScope.launch {
            // Waits 500 ms before reading currentActivity, so the check applies to whichever
            // activity is current after that pause.
            delay(500)
            currentActivity?.get()
                ?.takeIf {
                    isHomeActivity(it, appConfig.getHomeActivityClassName())
                }
                ?.let { activity: Activity ->
                    (activity as AppCompatActivity).lifecycleScope.launch {
                        activity.showRateUsDialog(
                            homeActivityController = this@HomeActivityController
                        )
                    }
                }
        }
    }



    suspend fun startHomeActivity(activity: AppCompatActivity, withInterstitial: Boolean = false) {
        Timber.d("startHomeActivity withInterstitial=$withInterstitial")
        try {

            val homeActivityClass = appConfig.getHomeActivityClassName()
            val activityName = activity.javaClass.name

// Avoid restarting when already in home activity
            if (activityName.contains(homeActivityClass, ignoreCase = true)) {
                Timber.d("Already in home activity, skipping navigation")
                return
            }

            val packageManager = activity.packageManager
            // Reads the activities declared for this package. The activities array may be null,
            // and the next line turns that into an empty list.
            val packageInfo = packageManager.getPackageInfo(
                activity.packageName,
                android.content.pm.PackageManager.GET_ACTIVITIES
            )
            val allActivities = packageInfo.activities?.map { it.name } ?: emptyList()
            // The first declared activity whose name contains the configured string wins. If none
            // match, nothing is started and the calling activity stays open.
            val targetActivity = allActivities.firstOrNull { activityClassName ->
                activityClassName.contains(homeActivityClass, ignoreCase = true)
            }

            if (targetActivity != null) {
                val intent = Intent(activity, Class.forName(targetActivity))
                // CLEAR_TOP removes activities stacked above an existing home instance in the task
                // instead of adding a second copy.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtras(bundleOf(ARG_WITH_INTERSTITIAL to withInterstitial))

                // The persisted launched flag makes this block run only once, on the first
                // successful navigation to home.
                if (!appActivityDataSource.isHomeActivityLaunched()) {

                    appActivityDataSource.setHomeActivityLaunched()
                    if(appConfig.getPostponeLaunchRoutSessions() == 0){
                        // Immediately start first day offer page launch session counter
                        offerPageDataSource.updateOfferPageLaunchCountDayOne(1)
                        // Immediately start first day offer one time launch session counter
                        purchaseDataSource.updateOfferOneTimeStartSessionCounter(1)

                        // Immediately start first day rate us count session counter
                        ratingDataSource.updateDisplayRateUsSessionCounter(1)
                    }

                    // The first-launch time is written only when absent, so later calls never
                    // overwrite it.
                    if(appActivityDataSource.getAppFirstLaunchTime() == null){
                        val firstLaunchDateTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                        appActivityDataSource.setAppFirstLaunchTime(firstLaunchDateTime)
                    }
                }

                // Extra context debugging
                val currentActivityClassName = currentActivity?.get()?.javaClass?.name
                Timber.d("withInterstitial=$withInterstitial activity=$activityName homeActivityClass=$homeActivityClass vs current $currentActivityClassName")

                activity.startActivity(intent)

                // Without an interstitial the caller finishes at once. Otherwise it stays alive
                // until its first onStop, and the observer removes itself first so it finishes
                // exactly once.
                if (!withInterstitial) {
                    activity.finish()
                } else {
                    // Finish the launching activity once it leaves the screen
                    activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                        override fun onStop(owner: LifecycleOwner) {
                            activity.lifecycle.removeObserver(this)
                            activity.finish()
                        }
                    })
                }
            }
        } catch (e: Exception) {
            // Catches failures such as Class.forName not finding the class or getPackageInfo
            // failing, and finishes the calling activity in every such case.
            e.printStackTrace()
            Timber.e("Failed to start home activity: ${e.localizedMessage}")
            activity.finish()
        }
    }

    companion object {
        /**
         * Extras key that carries the withInterstitial boolean to the started home activity.
         */
        const val ARG_WITH_INTERSTITIAL = "with_interstitial"

        fun create(): HomeActivityController {
            return HomeActivityController()
        }
    }
}
