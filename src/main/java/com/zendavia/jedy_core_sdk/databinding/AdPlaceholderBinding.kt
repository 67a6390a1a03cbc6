/*
 * Inflates the ad_placeholder layout, whose root is a ShimmerFrameLayout, and exposes that root
 * and its shimmer_layout child.
 */
package com.zendavia.jedy_core_sdk.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import com.facebook.shimmer.ShimmerFrameLayout
import com.zendavia.jedy_core_sdk.R

/**
 * Binding of layout ad_placeholder, written by hand in view-binding style.
 */
class AdPlaceholderBinding private constructor(val root: ShimmerFrameLayout) {

    val shimmerLayout: ShimmerFrameLayout = root.findViewById(R.id.shimmer_layout)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AdPlaceholderBinding {
            // Inflating with false makes inflate return the new root rather than the parent; the
            // parent still supplies its layout params.
            val root = inflater.inflate(R.layout.ad_placeholder, parent, false) as ShimmerFrameLayout
            if (attachToParent) {
                parent?.addView(root)
            }
            return AdPlaceholderBinding(root)
        }
    }
}
