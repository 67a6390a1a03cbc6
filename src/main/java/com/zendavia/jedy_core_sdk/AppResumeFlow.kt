/*
 * Decides on app resume whether to start the purchase-status observer: it is skipped on the
 * launcher activity, when showing on resume is off, or when the next offer should be ignored.
 */
package com.zendavia.jedy_core_sdk

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.zendavia.jedy_core_sdk.utils.GeneralUtil

internal suspend fun Router.handleAppResumeFlow(context: Context, activity: Activity) {
    val currentActivityName = GeneralUtil.getCurrentActivityClassName(activity)
    var showPurchaseOfferAfterResume = true
    if (isLauncherActivity(context, currentActivityName)) {
        showPurchaseOfferAfterResume = false
    }
    if (showPurchaseOfferAfterResume
        && dataSourceManager.isShowOnResume()
        && !shouldIgnoreNextOfferOrInterstitial()
    ) {
        // The cast fails at runtime if the activity is a plain Activity.
        setPurchaseStatusObserver(
            activity as AppCompatActivity, fromSplashActivity = false
        )
    }
}
