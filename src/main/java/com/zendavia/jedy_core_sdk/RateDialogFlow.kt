/*
 * Shows a rate-us prompt chosen by the stored user rating. A positive rating goes straight to the
 * Play in-app review, and a negative one only calls onDismiss. Any other rating uses the caller's
 * mode or the stored default. Every path that shows a prompt also marks the dialog as shown.
 */
package com.zendavia.jedy_core_sdk

import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.review.ReviewManagerFactory
import com.zendavia.jedy_core_sdk.data.models.DisplayRateUsMode
import com.zendavia.jedy_core_sdk.data.models.UserRating
import com.zendavia.jedy_core_sdk.ui.RateUsBottomSheetDialogFragment
import com.zendavia.jedy_core_sdk.ui.RateUsDialogFragment

internal suspend fun Router.showRateDialogFlow(
    activity: AppCompatActivity,
    onDismiss: (() -> Unit)?,
    modeArg: DisplayRateUsMode?
) {
    val userRating = dataSourceManager.getUserRating()
    val mode = when (userRating) {
        UserRating.POSITIVE -> DisplayRateUsMode.IN_APP_REVIEW

        // Returns before the event is logged, so nothing is shown or recorded as shown.
        UserRating.NEGATIVE -> {
            onDismiss?.invoke()
            return
        }

        else -> {
            // An explicit modeArg overrides the stored default only when the rating is neither
            // positive nor negative.
            modeArg ?: dataSourceManager.getDisplayRateUsMode()
        }
    }

    ZendaViaSDK.event("rateus_show_dialog", "mode", mode.name)
    when (mode) {
        DisplayRateUsMode.IN_APP_REVIEW -> {
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            // onDismiss and the shown flag run later, when the Play task completes with success or
            // failure, so this function returns before they run.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // We can get the ReviewInfo object
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener {
                        onDismiss?.invoke()
                        setRateUsDialogWasShown(activity)
                    }
                } else {
                    onDismiss?.invoke()
                    setRateUsDialogWasShown(activity)
                }
            }
        }

        DisplayRateUsMode.RATE_US_FILTER -> {
            RateUsDialogFragment.show(activity, onDismiss)
            setRateUsDialogWasShown(activity)
        }

        DisplayRateUsMode.CUSTOM_RATING_DIALOG -> {
            RateUsBottomSheetDialogFragment.show(activity, onDismiss)
            setRateUsDialogWasShown(activity)
        }
    }
}
