/*
 * Turns the AdMob initialization callback into a coroutine resumption. The listener holds the
 * Continuation of a suspended caller, logs each adapter's status, and then resumes that caller
 * with the InitializationStatus.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.util.Log
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class AdMobInitializationCompleteListener(
    private val continuation: Continuation<InitializationStatus>
) : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        // Each adapter map entry becomes one line of name, description, state and latency, so
        // three adapters give three newline-joined lines.
        Log.d(
            "AdMobProvider",
            "initAdMob ${
                initializationStatus.adapterStatusMap.entries.joinToString(
                    "\n"
                ) {
                    "${it.key} - ${it.value.description} ${it.value.initializationState}, latency: ${it.value.latency}"
                }
            }"
        )
        // A Continuation can be resumed only once, so each instance must serve a single completion
        // callback.
        continuation.resume(initializationStatus)
    }
}
