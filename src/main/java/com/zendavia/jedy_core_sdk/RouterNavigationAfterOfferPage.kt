/*
 * Chooses where to go after the offer page step when no offer page was started. If rate-us is due,
 * a splash launch opens home and the prompt is deferred to home. Otherwise a splash launch opens
 * home, flagging whether the mode is OFFER_INTERSTITIAL, and other callers defer an interstitial
 * to home.
 */
package com.zendavia.jedy_core_sdk

import androidx.appcompat.app.AppCompatActivity
import com.zendavia.jedy_core_sdk.data.models.AppLaunchRoutMode

internal suspend fun navigateAfterOfferPage(
    router: Router,
    fromSplashActivity: Boolean,
    activity: AppCompatActivity,
    appLaunchRoutMode: AppLaunchRoutMode,
    offerPageStarted: Boolean
) {
        // A started offer page routes on when it closes, so nothing more happens here.
        if (offerPageStarted) {
            return
        }
        if (router.shouldShowRateUs()) {
            if (fromSplashActivity) {
                router.startHomeActivity(activity)
            }
            router.showRateUsLaterOnHomeActivity()
        } else if (fromSplashActivity) {
            router.startHomeActivity(activity, appLaunchRoutMode == AppLaunchRoutMode.OFFER_INTERSTITIAL)
        } else {
            router.showInterstitialLaterOnHomeActivity()
        }
 }
