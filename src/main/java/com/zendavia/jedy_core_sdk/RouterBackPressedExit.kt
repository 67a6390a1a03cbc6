/*
 * Decides what a back press at exit does from the exit dialog mode. BANNER shows the exit dialog
 * only when a native ad has loaded, and otherwise closes the activity. RATE_US shows the rate
 * dialog and closes the activity from its callback. Any other mode does nothing.
 */
package com.zendavia.jedy_core_sdk

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.zendavia.jedy_core_sdk.data.models.ExitDialogMode
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.ads.AdManager
import com.zendavia.jedy_core_sdk.ui.ExitDialogFragment

internal fun handleBackPressedExit(exitDialogMode: ExitDialogMode, activity: Activity, router: Router) {
        when (exitDialogMode) {
            ExitDialogMode.BANNER -> {
                // Only a Success status counts; any other native ad status finishes the activity
                // at once.
                if (AdManager.nativeAdStatus.value is Result.Success) {
                    (activity as AppCompatActivity).let { ExitDialogFragment.show(it) }
                    ZendaViaSDK.event("exit_dialog_displayed", "type", exitDialogMode.name)
                } else {
                    activity.finish()
                }
            }
            ExitDialogMode.RATE_US -> {
                router.showRateDialog(activity as AppCompatActivity, null) {
                    activity.finish()
                }
                // The event is logged as soon as the dialog is requested, not when it closes.
                ZendaViaSDK.event("exit_dialog_displayed", "type", exitDialogMode.name)
            }
            else -> {}
        }
    }
