/*
 * Sends a standard fullscreen request through ordered checks: a show-on-resume request while the
 * process is below STARTED, a premium user, and reached capping unless ignoreCapping is set. Each
 * of these reports failure through the callback. When the next app start is to be ignored, the
 * request ends with no callback at all. Past these checks it follows the rewarded flow with its
 * own ad type name.
 */
package com.zendavia.sdk.features.ads.bidding

import android.app.Activity

import androidx.lifecycle.Lifecycle

/**
 * Loads or shows a standard fullscreen ad.
 *
 * If the ad is to be shown on process resume while the process is not started, the user is
 * premium, or capping is reached (unless `ignoreCapping` is set), the request fails.
 * Nothing is loaded when the next app start is to be ignored.
 *
 * If the ad is not available and `showWhenLoaded` is true:
 * - Loads the ad and shows it when loaded.
 *
 * Otherwise, loads the ad without showing it.
 */
suspend fun showStandardFullscreenAd(
    currentProcessState: Lifecycle.State,
    adCallback: AdCallback.StandardFullscreen,
    ignoreCapping: Boolean,
    activity: Activity,
    showWhenLoaded: Boolean,
) {
    // isAtLeast(STARTED) is false for CREATED, INITIALIZED and DESTROYED, so a show-on-resume
    // request made before the process starts fails here.
    if (AdsFacade.offerPageDataSource.isShowOnResume() && !currentProcessState.isAtLeast(Lifecycle.State.STARTED)) {
        adCallback.onAdFailed("Ad will be shown on process resume.")
        return
    }

    if (AdsFacade.billingCache.isPremium()) {
        adCallback.onAdFailed("User is premium. No ad will be shown.")
        return
    }

    if (!ignoreCapping && !AdsFacade.standardFullscreenAdCappingController.isStandardFullScreenAdAllowed()) {
        adCallback.onAdFailed("Capping is reached. No standard fullscreen ad will be shown")
        return
    }

    // Unlike the checks above, this exit calls no callback, so the caller gets neither a failure
    // nor a show.
    if (AdsFacade.appConfigurationDataSource.shouldIgnoreNextAppStart()) {
        return
    }

    val adTypeName = "Standard_Fullscreen_Bidder_AdUnits"

    val adAvailable = AdsFacade.handleFullscreenAdPreload(
        activity = activity,
        adTypeName = adTypeName,
        adCallback = adCallback,
        showWhenLoaded = showWhenLoaded,
    )
    val showNextWhenLoaded = showWhenLoaded && !adAvailable

    AdsFacade.biddingManager.loadAd(
        activity,
        adTypeName,
        showNextWhenLoaded
    )
}
