// Stand-in for Google Mobile Ads' FullScreenContentCallback: events of a full-screen (interstitial) ad.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}
