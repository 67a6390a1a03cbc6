/*
 * Resets the rate-us session counter to zero, then shows the rate dialog for the given activity.
 */
package com.zendavia.jedy_core_sdk

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

internal suspend fun Router.showRateUsLaterFlow(activity: Activity) {
    dataSourceManager.updateDisplayRateUsSessionCounter(0)
    ZendaViaSDK.showRateDialog(activity as AppCompatActivity)
}
