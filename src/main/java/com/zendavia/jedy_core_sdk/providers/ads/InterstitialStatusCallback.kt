package com.zendavia.jedy_core_sdk.providers.ads

/**
 * Callback of ZendaViaSDK.subscribeForInterstitialStatus: the shown interstitial was closed, or a
 * requested interstitial was not allowed.
 */
interface InterstitialStatusCallback {
    fun onClosed()
    fun onNotAllowed()
}
