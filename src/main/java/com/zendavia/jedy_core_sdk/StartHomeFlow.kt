/*
 * Launches the home activity by class name and passes whether to show an interstitial. It then
 * records the first home launch and finishes the calling activity.
 */
package com.zendavia.jedy_core_sdk

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

internal suspend fun Router.startHomeFlow(
    activity: AppCompatActivity,
    homeActivityClass: String,
    withInterstitial: Boolean
) {
    // Throws ClassNotFoundException for an unknown class name.
    val intent = Intent(activity, Class.forName(homeActivityClass))
    intent.putExtra(
        INTENT_ARG_LAUNCH_INTERSTITIAL_SHOW,
        withInterstitial
    )
    activity.startActivity(intent)
    
    if (!dataSourceManager.isHomeActivityLaunched()) {
        dataSourceManager.setHomeActivityLaunched()
    }
    activity.finish()
}
