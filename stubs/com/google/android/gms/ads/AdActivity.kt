// Stand-in for Google Mobile Ads' AdActivity (declared in the manifest): the full-screen screen an
// interstitial is shown in. A plain placeholder that says it is an ad, with a close control. Showing
// reports the ad's paid impression; closing (the control or back) reports the dismissal to the
// shown ad's FullScreenContentCallback.
package com.google.android.gms.ads

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.interstitial.InterstitialAd

class AdActivity : Activity() {
    private var ad: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ad = InterstitialAd.takeShowing()
        ad?.recordImpression()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            addView(TextView(this@AdActivity).apply {
                text = "Advertisement"
                textSize = 24f
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
            })
            addView(Button(this@AdActivity).apply {
                text = "Close"
                setOnClickListener { close() }
            })
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        close()
    }

    private fun close() {
        finish()
        val closedAd = ad
        ad = null
        closedAd?.fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}
