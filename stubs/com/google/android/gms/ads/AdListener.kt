// Stand-in for Google Mobile Ads' AdListener: the events a banner or native ad reports to the app.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdClicked() {}
    open fun onAdOpened() {}
}
