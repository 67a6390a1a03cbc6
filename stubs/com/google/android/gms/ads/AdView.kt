// Stand-in for Google Mobile Ads' banner AdView: loads through the stand-in loading rule, then shows
// a plain "Ad" panel of its size and reports its paid impression; a tap reports a click and an
// opened ad to its listener.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context) : FrameLayout(context) {
    private var size: AdSize? = null
    val adSize: AdSize? get() = size
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var onPaidEventListener: OnPaidEventListener? = null
    private var destroyed = false

    fun setAdSize(adSize: AdSize) {
        size = adSize
    }

    fun loadAd(adRequest: AdRequest) {
        StandInAdLoading.load(adUnitId, onLoaded = {
            if (!destroyed) {
                removeAllViews()
                addView(TextView(context).apply {
                    text = "Ad"
                    gravity = Gravity.CENTER
                    setTextColor(Color.BLACK)
                    setBackgroundColor(Color.LTGRAY)
                    minimumHeight = Math.round((size?.height ?: 50) * resources.displayMetrics.density)
                })
                setOnClickListener {
                    adListener?.onAdClicked()
                    adListener?.onAdOpened()
                }
                adListener?.onAdLoaded()
                StandInAdLoading.impression(onPaidEventListener)
            }
        }, onFailed = { adListener?.onAdFailedToLoad(it) })
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {
        destroyed = true
        removeAllViews()
        adListener = null
    }
}
