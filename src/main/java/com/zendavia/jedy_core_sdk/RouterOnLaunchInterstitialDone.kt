package com.zendavia.jedy_core_sdk

// No action is needed once the launch interstitial is done.
internal suspend fun onLaunchInterstitialDone() {
}
