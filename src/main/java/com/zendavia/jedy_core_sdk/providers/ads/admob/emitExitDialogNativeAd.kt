/*
 * Waits for AdMob initialization, then requests one native ad for the exit dialog and emits it to
 * the given collector.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import com.google.android.gms.ads.nativead.NativeAd
import kotlinx.coroutines.flow.FlowCollector

private suspend fun AdMobAdProvider.emitExitDialogNativeAd(collector: FlowCollector<NativeAd>) {
    // The ad unit lookup and request below run only after this call returns.
    waitForAdmobInitialization()
    var adUnit = dataSourceManager.getExitDialogAdUnit()
    // Fall back to the banner ad unit when no exit dialog unit is configured
    if (adUnit.isEmpty()) {
        adUnit = dataSourceManager.getAdUnitBanner()
    }
    // Exactly one value is emitted, and any exception from the request propagates to the caller.
    collector.emit(requestNativeAd(application, adUnit))
}
