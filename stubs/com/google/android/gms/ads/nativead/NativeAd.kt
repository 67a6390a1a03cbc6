// Stand-in for Google Mobile Ads' NativeAd: a loaded native ad (its headline) and the listener of
// the loader it came from, to which a click on it is reported; its paid impression is reported
// when a TemplateView shows it.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.StandInAdLoading

class NativeAd internal constructor(headline: String, private var adListener: AdListener?) {
    var headline: String? = headline
        private set
    var onPaidEventListener: OnPaidEventListener? = null

    // Called by the stand-in TemplateView when the shown ad is tapped.
    internal fun recordClick() {
        adListener?.onAdClicked()
    }

    // Called by the stand-in TemplateView when it shows the ad.
    internal fun recordImpression() = StandInAdLoading.impression(onPaidEventListener)

    fun destroy() {
        headline = null
        adListener = null
        onPaidEventListener = null
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
