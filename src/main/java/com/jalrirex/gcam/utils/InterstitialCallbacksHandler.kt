/*
 * Keeps one subscription to the SDK's interstitial status and forwards its close or not-allowed
 * signal to the caller's matching callback, then cancels the subscription Job.
 */
package com.jalrirex.gcam.utils

import androidx.appcompat.app.AppCompatActivity
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.providers.ads.InterstitialStatusCallback
import kotlinx.coroutines.Job

internal object InterstitialCallbacksHandler {
    private var job: Job? = null

    @JvmStatic
    fun subscribeToInterstitial(owner: AppCompatActivity, onClosed: () -> Unit, onNotAllowed: () -> Unit) {
        // Drops any earlier subscription so only the newest caller's callbacks are live.
        cancelJob()
        job = ZendaViaSDK.subscribeForInterstitialStatus(owner, object : InterstitialStatusCallback {
            override fun onNotAllowed() {
                onNotAllowed.invoke()
                cancelJob()
            }

            override fun onClosed() {
                onClosed.invoke()
                cancelJob()
            }
        })
    }

    private fun cancelJob() {
        job?.cancel()
        job = null
    }
}
