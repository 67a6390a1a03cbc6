// Part of the Google Mobile Ads stand-in (not an SDK class): how the stand-in answers an ad request.
// A request with an ad unit loads; an empty unit fails with a load error. The answer comes on the
// main thread, after the request call returned, as the SDK's does; each request and failure is
// logged under the SDK's log tag "Ads". Each impression of a loaded ad reports one paid event; its
// revenue figure (1000 micros of USD) is the stand-in's own, not a real ad's.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper
import android.util.Log

internal object StandInAdLoading {
    const val ERROR_CODE_INVALID_REQUEST = 1
    private const val IMPRESSION_VALUE_MICROS = 1000L

    fun load(adUnitId: String, onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
        Log.d("Ads", "Ad request for ad unit '$adUnitId'")
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isEmpty()) {
                Log.w("Ads", "Ad failed to load for ad unit '$adUnitId': $ERROR_CODE_INVALID_REQUEST")
                onFailed(LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: empty ad unit id"))
            } else {
                onLoaded()
            }
        }
    }

    fun impression(onPaidEventListener: OnPaidEventListener?) {
        onPaidEventListener?.onPaidEvent(AdValue("USD", IMPRESSION_VALUE_MICROS))
    }
}
