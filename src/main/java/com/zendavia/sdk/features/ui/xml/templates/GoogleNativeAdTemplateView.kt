/*
 * Shows a Google Mobile Ads native ad inside an XML layout. A NativeAdView wraps the inflated
 * layout, and each setter copies one ad asset into a view from that layout and registers the view
 * on the wrapper. finishSetup then gives the ad to the wrapper and attaches the wrapper to this
 * view, so it is meant to run after the setters.
 */
package com.zendavia.sdk.features.ui.xml.templates

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

internal class GoogleNativeAdTemplateView(
    private val context: Context,
    private val layoutResourceId: Int,
    private val nativeAd: NativeAd
) : BaseNativeAdTemplateView<NativeAdView>(context, layoutResourceId) {
    override val bindingTarget: NativeAdView = NativeAdView(context)
    /**
     * Kotlin runs initializers in declaration order, so bindingTarget already exists when this
     * runs.
     */
    init {
        setNativeAd(bindingTarget)
    }

    override fun inflateAdLayout() {
        val layout = LayoutInflater.from(context)
            .inflate(layoutResourceId, bindingTarget, false)
        bindingTarget.addView(layout)
    }

    override fun setTitleTextView(titleTextView: TextView) {
        titleTextView.text = nativeAd.headline
        bindingTarget.headlineView = titleTextView
    }

    override fun setMediaView(mediaViewContainer: ViewGroup) {
        // Fills the container so the media content takes the whole slot.
        val mediaView = MediaView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            mediaContent = nativeAd.mediaContent
        }
        bindingTarget.mediaView = mediaView
        mediaViewContainer.addView(mediaView)
    }

    override fun setCallToActionButton(callToActionButton: Button) {
        callToActionButton.text = nativeAd.callToAction
        bindingTarget.callToActionView = callToActionButton
    }

    override fun setSecondaryTextView(secondaryTextView: TextView) {
        val advertiser = nativeAd.advertiser
        val store = nativeAd.store

        // Prefer the advertiser name, fall back to the store name
        if (!advertiser.isNullOrEmpty()) {
            secondaryTextView.text = advertiser
            bindingTarget.advertiserView = secondaryTextView
        } else if (!store.isNullOrEmpty()) {
            secondaryTextView.text = store
            bindingTarget.storeView = secondaryTextView
        }
    }

    override fun setIconImageView(iconImageView: ImageView) {
        // With no icon, the image is left untouched and no iconView is set.
        nativeAd.icon?.let { icon ->
            iconImageView.setImageDrawable(icon.drawable)
            bindingTarget.iconView = iconImageView
        }
    }

    override fun setBodyTextView(bodyTextView: TextView) {
        bodyTextView.text = nativeAd.body
        bindingTarget.bodyView = bodyTextView
    }

    override fun finishSetup() {
        // Assigned after the asset views are registered, as the ads SDK expects.
        bindingTarget.nativeAd = nativeAd
        this.addView(bindingTarget)
    }
}
