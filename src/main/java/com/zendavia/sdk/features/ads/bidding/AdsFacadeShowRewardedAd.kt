/*
 * Refuses rewarded ads to premium users through the callback. Otherwise the facade first shows or
 * prepares a preloaded ad, and the bidding manager then always loads another ad of the same type.
 */
package com.zendavia.sdk.features.ads.bidding

import android.app.Activity

/**
 * Loads or shows a rewarded ad using the bidding system, unless the user is premium.
 *
 * If the ad is not available and `showWhenLoaded` is true:
 * - Loads the ad and shows it when loaded.
 *
 * Otherwise, loads the ad without showing it.
 */
suspend fun showRewardedAd(
    rewardedAdCallback: AdCallback.Rewarded,
    activity: Activity,
    showWhenLoaded: Boolean,
) {
    if (AdsFacade.billingCache.isPremium()) {
        rewardedAdCallback.onAdFailed("User is premium. No ads will be shown.")
        return
    }

    val adTypeName = "Reward_Bidder_AdUnits"

    val adAvailable = AdsFacade.handleFullscreenAdPreload(
        activity = activity,
        adTypeName = adTypeName,
        adCallback = rewardedAdCallback,
        showWhenLoaded = showWhenLoaded,
    )
    // This is true only when the caller wants a show and no preloaded ad was available. For
    // example, showWhenLoaded true with an available ad gives false, so the new load is not shown.
    val showNextWhenLoaded = showWhenLoaded && !adAvailable

    AdsFacade.biddingManager.loadAd(
        activity,
        adTypeName,
        showNextWhenLoaded
    )
}
