/*
 * Optional resume, pause and destroy hooks; every default does nothing.
 */
package com.zendavia.sdk.features.ads.bidding.binding

internal interface AdLifecycleEvents {
    fun resumeAd() {}
    fun pauseAd() {}
    fun destroyAd() {}
}
