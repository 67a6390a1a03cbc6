/*
 * Inflates zendavia_layout_progress_bar without a parent and exposes only its root view.
 */
package com.zendavia.jedy_core_sdk.databinding

import android.view.LayoutInflater
import android.view.View
import com.zendavia.jedy_core_sdk.R

/**
 * Binding of layout zendavia_layout_progress_bar, written by hand in view-binding style.
 */
class ZendaviaLayoutProgressBarBinding private constructor(val root: View) {

    companion object {
        /**
         * With a null parent, the root's layout width and height attributes are not turned into
         * LayoutParams.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ZendaviaLayoutProgressBarBinding =
            ZendaviaLayoutProgressBarBinding(inflater.inflate(R.layout.zendavia_layout_progress_bar, null, false))
    }
}
