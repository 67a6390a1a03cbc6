// Stand-in for Google Mobile Ads' NativeAd: a loaded native ad (its headline) and the listener of
// the loader it came from, to which a click on it is reported.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.OnPaidEventListener

class NativeAd internal constructor(headline: String, private var adListener: AdListener?) {
    var headline: String? = headline
        private set
    var onPaidEventListener: OnPaidEventListener? = null

    // Called by the stand-in TemplateView when the shown ad is tapped.
    internal fun recordClick() {
        adListener?.onAdClicked()
    }

    fun destroy() {
        headline = null
        adListener = null
        onPaidEventListener = null
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
