/*
 * Loads the native ad for the exit dialog and publishes each load state to the provider's
 * _nativeAdExitDialog stream. A cold flow waits for AdMob initialization, requests a native ad for
 * the configured unit and emits it. The chain then wraps the ad in Success, emits Loading first,
 * retries once after a second and turns a final failure into Error.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.util.Log

import com.google.android.gms.ads.nativead.NativeAd
import com.zendavia.jedy_core_sdk.data.models.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry

internal class LoadExitDialogNativeAdFlow(private val provider: AdMobAdProvider) {
    suspend operator fun invoke(scope: CoroutineScope) {
        flow {
            provider.waitForAdmobInitialization()

            val adUnit = provider.dataSourceManager.getAdUnitNative()
            provider.requestNativeAd(
                context = provider.application.applicationContext,
                adUnit = adUnit,
                withAdLoaded = { it -> emit(it) },
                withPaid = { provider.onPaidNativeAd(it, scope, adUnit) },
                withDismissed = {},
                onFailed = { throw it },
                withOnClicked = {}
            )
        }
            .map {
                Result.Success(it) as Result<NativeAd>
            }
            .onStart { emit(Result.Loading) }
            .retry(1) {
                // Because onStart sits upstream of retry, the retry re-runs it, so two failures in
                // a row emit Loading, Loading, then Error.
                delay(1000)
                true
            }
            .catch {
                emit(Result.Error(it))
                Log.e("AdMobProvider", "Failed to load Native Ad: $it")
            }
            .collect { result ->
                provider._nativeAdExitDialog.emit(result)
            }
    }
}
