/*
 * Turns a native-ad load failure into an error result, then logs it.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.util.Log
import com.google.android.gms.ads.nativead.NativeAd
import com.zendavia.jedy_core_sdk.data.models.Result
import kotlinx.coroutines.flow.FlowCollector

internal class NativeAdErrorEmitter {
    suspend operator fun FlowCollector<Result<NativeAd?>>.invoke(throwable: Throwable) {
        // The failure is logged only after this emit returns, so the log line is skipped if the
        // downstream emit throws.
        emit(Result.Error(throwable))
        Log.e("AdMobProvider", "Failed to load native ad: $throwable")
    }

}
