// Stand-in for the Google native ads templates' TemplateView (googleads-mobile-android-native-templates,
// not published to a Maven repository): a frame that shows the headline of the native ad set on it,
// which reports that ad's impression; a tap on it is reported as a click on that ad.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var nativeAd: NativeAd? = null

    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
        removeAllViews()
        addView(TextView(context).apply {
            text = nativeAd.headline
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.LTGRAY)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener { nativeAd.recordClick() }
        nativeAd.recordImpression()
    }

    fun destroyNativeAd() {
        nativeAd?.destroy()
        nativeAd = null
    }
}
