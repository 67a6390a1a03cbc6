// Stand-in for Google Mobile Ads' InterstitialAd: loads through the stand-in loading rule; show()
// opens the stand-in AdActivity, which reports its paid impression and whose close reports the
// dismissal to fullScreenContentCallback.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.StandInAdLoading

class InterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var onPaidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    internal fun recordImpression() = StandInAdLoading.impression(onPaidEventListener)

    fun show(activity: Activity) {
        showing = this
        activity.startActivity(Intent(activity, AdActivity::class.java))
    }

    companion object {
        // The ad handed to the next AdActivity that opens.
        private var showing: InterstitialAd? = null

        internal fun takeShowing(): InterstitialAd? = showing.also { showing = null }

        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: InterstitialAdLoadCallback) {
            StandInAdLoading.load(adUnitId,
                onLoaded = { callback.onAdLoaded(InterstitialAd(adUnitId)) },
                onFailed = { callback.onAdFailedToLoad(it) })
        }
    }
}
