package com.zendavia.jedy_core_sdk

import androidx.appcompat.app.AppCompatActivity
import com.zendavia.jedy_core_sdk.data.models.AppLaunchRoutMode

internal suspend fun navigateAfterRate(
    router: Router,
    fromSplashActivity: Boolean,
    activity: AppCompatActivity,
    appLaunchRoutMode: AppLaunchRoutMode,
    isPurchased: Boolean
) {
        // isPurchased is the offer observer's "offer page started": that page routes on when it
        // closes, so nothing more happens here.
        if (isPurchased) {
            return
        }
        // From the splash screen, home opens first and the rate prompt is deferred to it.
        // Elsewhere only the deferral happens.
        if (router.shouldShowRateUs()) {
            if (fromSplashActivity) {
                router.startHomeActivity(activity)
            }
            router.showRateUsLaterOnHomeActivity()
        } else if (fromSplashActivity) {
            // An interstitial is requested on home only in OFFER_INTERSTITIAL mode.
            router.startHomeActivity(activity, appLaunchRoutMode == AppLaunchRoutMode.OFFER_INTERSTITIAL)
        } else {
            router.showInterstitialLaterOnHomeActivity()
        }
 }
