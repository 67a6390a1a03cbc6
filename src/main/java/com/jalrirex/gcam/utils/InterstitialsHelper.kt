/*
 * Shows an interstitial when the SDK reports a ready ad and hands control back through
 * onAdFinished, either after the ad closes or is refused, or straight away when none is ready.
 */
package com.jalrirex.gcam.utils

import androidx.appcompat.app.AppCompatActivity
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.models.Result

internal object InterstitialsHelper {
    @JvmStatic
    fun showInterstitial(activity: AppCompatActivity, onAdFinished: () -> Unit)  {
        if (ZendaViaSDK.interstitialAdStatus.value is Result.Success) {
            // Subscribes before showing so the status signal has a listener.
            InterstitialCallbacksHandler.subscribeToInterstitial(activity,
                onNotAllowed = {
                    onAdFinished()
                },
                onClosed = {
                    onAdFinished()
                })
            ZendaViaSDK.showInterstitial(
                activity = activity,
            )
        } else {
            onAdFinished()
        }
    }
}
