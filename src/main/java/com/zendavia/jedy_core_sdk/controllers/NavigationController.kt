/*
 * Chooses where the app goes after launch and again each time the process returns to the
 * foreground. handleNavigation runs from the launching activity. It first checks whether the
 * launch route should be postponed for a configured number of sessions. If not, it counts a
 * rate-us session and picks the offer flow, the rating flow or the home screen, in that order.
 * When the offer page is configured to show on resume, it also registers a process-wide start
 * observer that calls handleAppResume, which repeats the offer-or-rating choice on the current
 * activity. Exceptions in either flow fall back to starting the home activity.
 */
package com.zendavia.jedy_core_sdk.controllers

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.zendavia.jedy_core_sdk.JedySDK
import com.zendavia.jedy_core_sdk.currentActivity
import com.zendavia.sdk.features.billing.cache.BillingCache
import com.zendavia.sdk.features.data.models.AppLaunchRouteMode
import com.zendavia.sdk.features.data.source.ads.AdvertisingDataSource
import com.zendavia.sdk.features.data.source.app.AppConfigurationDataSource
import com.zendavia.sdk.features.data.source.offer.OfferPageDataSource
import com.zendavia.sdk.features.data.source.rating.RatingDataSource
import com.zendavia.sdk.features.shared.coroutines.ZendaViaCoroutines
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The constructor is private, so instances come only from the companion create(), and every
 * dependency is built from its own default factory.
 */
internal class NavigationController private constructor(
    internal val appConfig: AppConfigurationDataSource = AppConfigurationDataSource.create(),
    private val billingCache: BillingCache = BillingCache.create(),
    private val rating: RatingDataSource = RatingDataSource.create(),
    private val offerController: OfferController = OfferController.create(),
    internal val homeActivityController: HomeActivityController = HomeActivityController.create(),
    private val ratingController: RatingController = RatingController.create(),
    private val offerPageDataSource: OfferPageDataSource = OfferPageDataSource.create(),
    private val advertisingDataSource: AdvertisingDataSource = AdvertisingDataSource.create(),
    internal val applicationScope: CoroutineScope = ZendaViaCoroutines.applicationScope
) {

    // The start observer is added once; a later handleNavigation keeps the one already there.
    private var appStartObserverAdded = false

    fun handleNavigation(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            if (shouldPostponeLaunchRoutNavigation()) {
                Timber.d("shouldPostponeLaunchRoutNavigation")
                // Each postponed launch raises the stored counter. For example, with 3 postpone
                // sessions and a counter of 0, the next three launches go straight home and the
                // fourth takes the normal route.
                appConfig.updatePostponedLaunchRoutSessions(appConfig.getPostponeLaunchRoutSessionsPreference() + 1)
                homeActivityController.startHomeActivity(activity)
                return@launch
            }

            // The counter is only incremented when the launch route is not postponed, so postponed
            // launches never count toward the rate-us prompt.
            countRateUsSession()

            // Only one branch runs: a due offer always wins over a due rate-us prompt.
            when {
                shouldShowOffer() -> {
                    Timber.d("shouldShowOffer")
                    handleOfferFlow(activity, fromSplash = true)
                }

                rating.shouldShowRateUs() -> {
                    Timber.d("shouldShowRateUs handleNavigation ")
                    handleRatingFlow(activity, fromSplash = true)
                }

                else -> {
                    Timber.d("startHomeActivity")
                    homeActivityController.startHomeActivity(activity)
                }
            }

            // addObserver brings a new observer up to the current process state. If the process is
            // already started, onStart fires at once, and handleAppResume then returns early for
            // the launcher activity.
            if (offerPageDataSource.isShowOnResume() && !appStartObserverAdded) {
                val observer = object : DefaultLifecycleObserver {
                    override fun onStart(owner: LifecycleOwner) {
                        // A start flagged by ignoreNextAppStart is skipped once
                        if (appConfig.ignoreNextAppStart) {
                            appConfig.ignoreNextAppStart = false
                            return
                        }
                        // onStart cannot suspend, so the resume check is launched on the
                        // application scope rather than any single activity's scope.
                        applicationScope.launch { handleAppResume() }
                    }
                }
                ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
                appStartObserverAdded = true
            }
        }
    }

    /**
     * Sets the one-shot flag that the start observer consumes: exactly one following process start
     * is skipped.
     */
    fun ignoreNextAppStart() {
        appConfig.ignoreNextAppStart = true
    }

    private suspend fun countRateUsSession() {
        rating.updateDisplayRateUsSessionCounter(rating.getDisplayRateUsSessionCounter() + 1)
    }

    /**
     * The method returns silently when there is no current activity or it is not an
     * AppCompatActivity. Unlike the launch path, it has no fallback to the home screen.
     */
    internal suspend fun handleAppResume() {
        val activity = currentActivity?.get()
        val className = activity?.javaClass?.name
        val appCompatActivity = activity as? AppCompatActivity ?: return

        if (isLauncherActivity(appCompatActivity, className)) {
            return
        }

        if (isOfferRelatedActivity(className)) {
            return
        }

        when {
            shouldShowOffer() -> {
                handleOfferFlow(appCompatActivity, fromSplash = false)
            }
            rating.shouldShowRateUs() -> {
                handleRatingFlow(appCompatActivity, fromSplash = false)
            }
        }
    }

    /**
     * This is a substring match, so any class whose name contains either text is treated as an
     * offer page.
     */
    private fun isOfferRelatedActivity(className: String?): Boolean {
        return className?.contains("OfferPageActivity") == true ||
                className?.contains("OfferOneTimePageActivity") == true
    }

    /**
     * Premium users never get the offer flow, whatever the configured mode.
     */
    private suspend fun shouldShowOffer(): Boolean {
        if (billingCache.isPremium()) return false

        val launchRoutMode = appConfig.getAppLaunchRoutMode()

        return launchRoutMode == AppLaunchRouteMode.OFFER_INTERSTITIAL || launchRoutMode == AppLaunchRouteMode.OFFER_ONLY || launchRoutMode == AppLaunchRouteMode.INTERSTITIAL_ONLY
    }

    private suspend fun handleRatingFlow(activity: AppCompatActivity, fromSplash: Boolean) {
        try {
            ratingController.handleRating(
                activity,
                rating.getDisplayRateUsMode()
            ) {
                // Home is started only when coming from launch. The callback is not suspending, so
                // it launches on the activity's scope.
                if (fromSplash){
                    activity.lifecycleScope.launch {
                        homeActivityController.startHomeActivity(activity)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("Error in rating flow: $e")
            homeActivityController.startHomeActivity(activity)
        }
    }

    private suspend fun handleOfferFlow(activity: AppCompatActivity, fromSplash: Boolean) {
        try {
            when (appConfig.getAppLaunchRoutMode()) {
                AppLaunchRouteMode.OFFER_INTERSTITIAL -> {
                    Timber.d("handleOfferFlow OFFER_INTERSTITIAL fromSplash=$fromSplash")
                    // fromSplash is true only for the launch path, and the
                    // interstitial is requested only for non-premium users.
                    offerController.handleOfferDisplay(activity, fromSplash = fromSplash, withInterstitial = !billingCache.isPremium())
                }
                AppLaunchRouteMode.OFFER_ONLY -> {
                    Timber.d("handleOfferFlow OFFER_ONLY fromSplash=$fromSplash")
                    offerController.handleOfferDisplay(activity, fromSplash = fromSplash)
                }
                AppLaunchRouteMode.INTERSTITIAL_ONLY -> {
                    // In this mode the interstitial and the rate-us prompt never appear together.
                    // From launch, a due rate-us prompt suppresses the interstitial and is
                    // scheduled on the home screen instead.
                    val shouldShowRateUs = rating.shouldShowRateUs()
                    if (fromSplash) {
                        homeActivityController.startHomeActivity(activity, withInterstitial = !shouldShowRateUs)
                        if (shouldShowRateUs) {
                            homeActivityController.scheduleRateUsDialog()
                        }
                    } else if (!shouldShowRateUs) {
                        // On resume, a fullscreen ad is attempted only when no rate-us prompt is
                        // due. When the source restricts ads to ready ones only, showInterstitial
                        // is passed as false.
                        val restrictToReadyAd = advertisingDataSource.isInterstitialReadyOnly()
                        JedySDK.ads.showStandardFullscreenAd(activity,
                            allowInForegroundProcess = true,
                            showInterstitial = !restrictToReadyAd
                        )
                    }
                }
                // On resume this mode does nothing; on launch it just opens the home screen.
                AppLaunchRouteMode.NONE -> {
                    if (fromSplash) {
                        homeActivityController.startHomeActivity(activity)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("Error in offer flow: $e")
            homeActivityController.startHomeActivity(activity)
        }
    }

    /**
     * The check compares against the component of the package's launch intent. If no launch intent
     * exists, the result is true only when className is also null.
     */
    private fun isLauncherActivity(context: Context, className: String?): Boolean {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return launchIntent?.component?.className == className
    }

    private suspend fun shouldPostponeLaunchRoutNavigation(): Boolean {
        // A configured value of 0 turns postponing off entirely.
        if (appConfig.getPostponeLaunchRoutSessions() == 0) {
            return false
        }
        // The route stays postponed while the configured count exceeds the sessions already
        // postponed. For example, with 2 configured and 1 already postponed, the result is true.
        return appConfig.getPostponeLaunchRoutSessions() > appConfig.getPostponeLaunchRoutSessionsPreference()
    }

    companion object {
        fun create() = NavigationController()
    }
}
