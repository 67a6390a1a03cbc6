/*
 * Decides on each call whether to open the subscription offer page, the one-time offer page, or
 * neither, and routes navigation when an offer page closes. handleOfferDisplay runs in the
 * activity's lifecycle scope and first bumps the one-time session counter. It then tries the
 * subscription offer, then the one-time offer, and otherwise falls back to the home screen, the
 * rate-us dialog or an interstitial. Eligibility is based on whole days since first launch in the
 * system time zone, plus persisted per-day counters, a last-launch time and an end time. The
 * eligibility checks write that state as they run, so calling them has side effects. offerJob is
 * shared across calls so that a newer offer launch cancels a pending one.
 */
package com.zendavia.jedy_core_sdk.controllers

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zendavia.jedy_core_sdk.JedySDK
import com.zendavia.jedy_core_sdk.activities.OfferOneTimePageActivity
import com.zendavia.jedy_core_sdk.activities.OfferPageActivity
import com.zendavia.jedy_core_sdk.isFirstInstall
import com.zendavia.sdk.features.data.models.AppLaunchRouteMode
import com.zendavia.sdk.features.data.source.ads.AdvertisingDataSource
import com.zendavia.sdk.features.data.source.app.AppActivityDataSource
import com.zendavia.sdk.features.data.source.app.AppConfigurationDataSource
import com.zendavia.sdk.features.data.source.offer.OfferPageDataSource
import com.zendavia.sdk.features.data.source.purchase.PurchaseDataSource
import com.zendavia.sdk.features.data.source.rating.RatingDataSource
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import timber.log.Timber

/**
 * The constructor is private, so create() in the companion is the only way to build one, and it
 * always takes every default.
 */
internal class OfferController private constructor(
    private val offerPage: OfferPageDataSource = OfferPageDataSource.create(),
    private val purchase: PurchaseDataSource = PurchaseDataSource.create(),
    private val appConfigurationDataSource: AppConfigurationDataSource = AppConfigurationDataSource.create(),
    private val appActivityDataSource: AppActivityDataSource = AppActivityDataSource.create(),
    private val ratingDataSource: RatingDataSource = RatingDataSource.create(),
    private val advertisingDataSource: AdvertisingDataSource = AdvertisingDataSource.create(),
    private val homeActivityController: HomeActivityController = HomeActivityController.create()
){

    /**
     * Holds the latest child coroutine that opens an offer page; it is cancelled before a
     * replacement is launched, so overlapping calls on this instance do not both start an offer
     * page.
     */
    private var offerJob: Job? = null

    /**
     * Offers are tried in a fixed priority: subscription, then one-time, then rate-us or a plain
     * exit. withInterstitial only matters when no offer page is opened.
     */
    fun handleOfferDisplay(activity: AppCompatActivity, fromSplash: Boolean, withInterstitial: Boolean = false){
        activity.lifecycleScope.launch {
            // The counter is bumped before shouldShowOneTimeOffer reads it, so this session
            // counts: with a target session of 3, the counter goes from 2 to 3 and the offer
            // becomes eligible on this same call.
            countOfferOneTime()

            // A true result here has already recorded the display in persisted state, and the
            // one-time check is skipped for this call.
            if(shouldShowSubscriptionOffer(activity)){
                offerJob?.cancel()
                // Launched as a child of the outer lifecycle coroutine, so it is cancelled if the
                // activity's lifecycle ends first.
                offerJob = launch {
                    showSubscriptionOffer(activity, fromSplash)
                }
            } else {
                if(shouldShowOneTimeOffer()){
                    offerJob?.cancel()
                    offerJob = launch {
                        showOneTimeOffer(activity, fromSplash)
                    }
                } else {
                    if(ratingDataSource.shouldShowRateUs()){
                        // In the rate-us path no interstitial is shown outside the splash flow;
                        // only the dialog is scheduled.
                        if(fromSplash) {
                            homeActivityController.startHomeActivity(activity, withInterstitial)
                        }
                        homeActivityController.scheduleRateUsDialog()
                    } else {
                        if(fromSplash) {
                            homeActivityController.startHomeActivity(activity, withInterstitial)
                        } else if (withInterstitial){
                            JedySDK.ads.showStandardFullscreenAd(
                                activity = activity,
                                isInterstitial = true,
                                withLoadingAnimation = !advertisingDataSource.isInterstitialReadyOnly()
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * With manualStart the page simply goes back, with no rate-us or interstitial routing;
     * otherwise the close routing runs in the lifecycle scope.
     */
    fun closeOfferPageActivity(activity: AppCompatActivity, fromSplashActivity: Boolean, manualStart: Boolean) {
        if (manualStart) {
            activity.onBackPressedDispatcher.onBackPressed()
            return
        }
        activity.lifecycleScope.launch {
            Timber.d("closeOfferPageActivity")
            handleOfferClose(activity, fromSplashActivity)
        }
    }

    private suspend fun handleOfferClose(activity: AppCompatActivity, fromSplashActivity: Boolean) {
        // Rate-us takes precedence over interstitial mode, so both are never triggered by one
        // close.
        if(ratingDataSource.shouldShowRateUs()) {
            Timber.d("shouldShowRate handleOfferClose")
            handleDestination(activity, fromSplashActivity, onComplete = homeActivityController::scheduleRateUsDialog)
        } else if (isOfferInterstitialMode()) {
            // From splash, home is started with withInterstitial set to true; otherwise back is
            // pressed first and the ad is shown in onBackPressedComplete.
            handleDestination(
                activity, fromSplashActivity, true, {
                    JedySDK.ads.showStandardFullscreenAd(
                        activity = activity,
                        isInterstitial = true,
                        withLoadingAnimation = !advertisingDataSource.isInterstitialReadyOnly()
                    )
                }
            )
        } else {
            handleDestination(activity, fromSplashActivity)
        }
    }

    private suspend fun isOfferInterstitialMode() = appConfigurationDataSource
        .getAppLaunchRoutMode() == AppLaunchRouteMode.OFFER_INTERSTITIAL

    /**
     * Either starts the home activity (splash flow) or presses back. onBackPressedComplete runs
     * only on the back path, while onComplete runs on both. withInterstitial is ignored on the
     * back path.
     */
    private suspend fun handleDestination(
        activity: AppCompatActivity,
        fromSplashActivity: Boolean,
        withInterstitial: Boolean = false,
        onBackPressedComplete: (suspend () -> Unit)? = null,
        onComplete: (suspend () -> Unit)? = null
    ){
        if(fromSplashActivity) {
            homeActivityController.startHomeActivity(activity, withInterstitial)
        } else {
            activity.onBackPressedDispatcher.onBackPressed()
            onBackPressedComplete?.invoke()
        }
        onComplete?.invoke()
    }

    /**
     * Counts sessions only while a one-time SKU is configured, and does so on every
     * handleOfferDisplay call, whichever offer ends up shown.
     */
    private suspend fun countOfferOneTime() {
        val onetimeDefaultSku = purchase.getOnetimeDefaultSku()
        if (onetimeDefaultSku.isNotEmpty()) {
            val currentSessionCount = purchase.getOfferOneTimeStartSessionCounter()
            purchase.updateOfferOneTimeStartSessionCounter(currentSessionCount + 1)
        }
    }
    private suspend fun shouldShowOneTimeOffer() : Boolean {
        val onetimeDefaultSku = purchase.getOnetimeDefaultSku()

        // Each gate below returns false early, so isWithinOfferTimeframe, which may write the end
        // time, is reached only when every earlier gate passes.
        if (onetimeDefaultSku.isEmpty()) return false

        val currentSessionCount = purchase.getOfferOneTimeStartSessionCounter()
        val targetSession = purchase.getOneTimeStartSession()
        if (currentSessionCount < targetSession) return false

        val endTime = purchase.getOfferOneTimeEndTime()
        if (endTime != null){
            val nowInstant = Clock.System.now()
            val timeBetween = (endTime.toInstant(TimeZone.currentSystemDefault()) - nowInstant)
            val hours = timeBetween.inWholeHours
            // Whole hours truncate toward zero. An end time 30 minutes ahead gives 0 and fails,
            // 24h59m ahead gives 24 and passes, and a past end time gives a negative value and
            // fails.
            if (hours < 1L || hours >= 25L) return false
        }
        // With no stored end time the window check is skipped here, and isWithinOfferTimeframe may
        // then create one.
        return isWithinOfferTimeframe()
    }

    private suspend fun isWithinOfferTimeframe(): Boolean {
        // Without a recorded first launch the one-time offer is never due.
        val appFirstLaunch = appActivityDataSource.getAppFirstLaunchTime() ?: return false
        val now = Clock.System.now()

        val timeSinceFirstLaunch = ( now
                - appFirstLaunch.toInstant(TimeZone.currentSystemDefault()))

        val daysSinceFirstLaunch = timeSinceFirstLaunch.inWholeDays

        Timber.d("oneTime daysSinceFirstLaunch $daysSinceFirstLaunch")

        val firstDayClause = if (daysSinceFirstLaunch == 0L) {
            // First day: only when the day-one launch count is outside 0 until the configured display count
            val count = offerPage.getOfferPageLaunchCountDayOne()
            // Example with a display count of 2: a day-one count of 2 gives true, because the
            // subscription offer's day-one slots are used up, while a count of 1 gives false. A
            // negative count also gives true.
            count !in 0..<appConfigurationDataSource.getDisplayOfferOnResume()
        } else {
            false
        }

        val secondDayClause = if (daysSinceFirstLaunch == 1L) {
            // Second day: always
            true
        } else {
            false
        }

        val thirdDayClause = if (daysSinceFirstLaunch == 2L) {
            // Third day: always
            true
        } else {
            false
        }

        // Also covers negative day values, which occur when the clock reads earlier than the first
        // launch.
        val afterThreeDaysClause = if (daysSinceFirstLaunch !in 0L..2L) {
            // Any other day: 3-day gap between launches
            val lastLaunch = offerPage.getOfferPageLastLaunchTime()
            val daysSinceLastLaunch = (now
                - lastLaunch.toInstant(TimeZone.currentSystemDefault())).inWholeDays
            // The last launch time is written by shouldShowSubscriptionOffer, so this gap counts
            // from the last subscription offer display.
            daysSinceLastLaunch >= 3L
        } else {
            false
        }

        // Check if any clause is true
        val shouldShow =
            firstDayClause || secondDayClause || thirdDayClause || afterThreeDaysClause
        if(!shouldShow) return false
        val endTime = purchase.getOfferOneTimeEndTime()
        // The end time is set only once, to 24 hours from now, and later calls keep that deadline.
        // After it passes, the hour check in shouldShowOneTimeOffer fails for as long as the value
        // stays stored.
        if(endTime == null){
            purchase
                .updateOfferOneTimeEndTime(
                    (Clock.System.now().plus(24.hours))
                        .toLocalDateTime(TimeZone.currentSystemDefault()))
        }
        return true
    }

    /**
     * A missing first-launch time is treated as now, which puts the call on day one.
     */
    private suspend fun shouldShowSubscriptionOffer(activity: AppCompatActivity): Boolean {
        val purchaseSKUName = purchase.getInAppPurchaseSkuName()
        Timber.d("purchaseSKUName $purchaseSKUName")
        if (purchaseSKUName.isEmpty()) return false

        if (offerPage.offerPageOnlyForNewInstallers() && !activity.isFirstInstall()) {
            Timber.d("offerPageOnlyForNewInstallers and not isFirstInstall")
            return false
        }

        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val appFirstLaunch = appActivityDataSource.getAppFirstLaunchTime() ?: now
        Timber.d("appFirstLaunch $appFirstLaunch")
        val timeSinceFirstLaunch = (now.toInstant(TimeZone.currentSystemDefault())
                - appFirstLaunch.toInstant(TimeZone.currentSystemDefault()))

        val daysSinceFirstLaunch = timeSinceFirstLaunch.inWholeDays

        Timber.d("now $now and $daysSinceFirstLaunch")

        // Each handler both decides and records the display by raising that day's counter, so the
        // call is not idempotent.
        val shouldShow = when (daysSinceFirstLaunch) {
            0L -> // First day
                handleDayOneOffer()

            1L -> // Second day
                handleDayTwoOffer()

            2L -> // Third day
                handleDayThreeOffer()

            else -> handleLaterDaysOffer()
        }

        Timber.d("shouldShow from and $daysSinceFirstLaunch = $shouldShow")
        // Written only on a true result; it feeds handleLaterDaysOffer and the one-time offer's
        // later-days clause.
        if (shouldShow) {
            offerPage.updateOfferPageLastLaunchTime(now)
        }
        return shouldShow
    }


    private suspend fun handleDayOneOffer(): Boolean {
        val launchCount = offerPage.getOfferPageLaunchCountDayOne()
        // Example with a display count of 2: counts 0 and 1 pass and become 1 and 2, and the third
        // call, seeing 2, fails. A display count of 0 or less never shows the offer on day one.
        val clause = launchCount >= 0 && launchCount < appConfigurationDataSource.getDisplayOfferOnResume()
        Timber.d("offerPageLaunchCountDayOne $launchCount " +
                "getDisplayOfferOnResume=${appConfigurationDataSource.getDisplayOfferOnResume()} " +
                "clause=$clause")
        if (clause) {
            val count = launchCount+1
            Timber.d("offerPageLaunchCountDayOne updateOfferPageLaunchCountDayOne with $count")
            offerPage.updateOfferPageLaunchCountDayOne(count)
            return true
        }
        return false
    }

    private suspend fun handleDayTwoOffer(): Boolean {
        val launchCount = offerPage.getOfferPageLaunchCountDayTwo()

        Timber.d("offerPageLaunchCountDayTwo $launchCount")
        // Allows at most two displays on day two.
        if (launchCount in 0..<2) {
            val count = launchCount+1
            Timber.d("offerPageLaunchCountDayOne updateOfferPageLaunchCountDayTwo with $count")
            offerPage.updateOfferPageLaunchCountDayTwo(count)
            return true
        }
        return false
    }

    private suspend fun handleDayThreeOffer(): Boolean {
        val launchCount = offerPage.getOfferPageLaunchCountDayThree()
        Timber.d("offerPageLaunchCountDayThree $launchCount")
        // Allows exactly one display on day three.
        if (launchCount == 0) {
            Timber.d("offerPageLaunchCountDayThree updateOfferPageLaunchCountDayThree with 1")
            offerPage.updateOfferPageLaunchCountDayThree(1)
            return true
        }
        return false
    }

    private suspend fun handleLaterDaysOffer(): Boolean {
        val lastLaunch = offerPage.getOfferPageLastLaunchTime()
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

        val timeSinceLastOffer = ( now.toInstant(TimeZone.currentSystemDefault())
                - lastLaunch.toInstant(TimeZone.currentSystemDefault()))
        val daysSinceLastOffer = timeSinceLastOffer.inWholeDays

        Timber.d("handleLaterDaysOffer lastLaunch = $lastLaunch now=$now daysSinceLastOffer=$daysSinceLastOffer")
        // Whole days truncate: shown on day 2 at noon and checked on day 5 at 11:59 gives 2, so
        // the result is false.
        return daysSinceLastOffer >= 3L // Show if 3+ days since last offer
    }

    private fun showOneTimeOffer(
        activity: AppCompatActivity,
        fromSplash: Boolean
    ) {
        Timber.d("showOneTimeOffer fromSplash=$fromSplash")
        activity.startActivity(OfferOneTimePageActivity.getIntent(activity, fromSplash))
        // From splash, the splash activity is finished after the offer starts, so it no longer
        // stays beneath the offer page.
        if (fromSplash) activity.finish()
    }

    private suspend fun showSubscriptionOffer(activity: AppCompatActivity, fromSplash: Boolean) {
        activity.startActivity(
            OfferPageActivity.getIntent(
                context = activity,
                firstLaunch = offerPage.isFirstOfferLaunched(),
                fromSplashActivity = fromSplash,
                manualStart = false
            )
        )
        if (fromSplash) activity.finish()
    }


    companion object {

        /**
         * Builds an instance using every default data source and the default
         * HomeActivityController.
         */
        fun create(): OfferController {
            return OfferController( )
        }
    }
}
