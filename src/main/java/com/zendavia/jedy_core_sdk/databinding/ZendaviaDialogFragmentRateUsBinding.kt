package com.zendavia.jedy_core_sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.RatingBar
import com.zendavia.jedy_core_sdk.R

/**
 * Binding of layout zendavia_dialog_fragment_rate_us, written by hand in view-binding style.
 * isRatingSet stands for the layout variable: the rate button is enabled only while it is true.
 */
class ZendaviaDialogFragmentRateUsBinding private constructor(root: View) {

    val zendaviaRateUsBtn: Button = root.findViewById(R.id.zendavia_rate_us_btn)
    val zendaviaRateUsRatingBar: RatingBar = root.findViewById(R.id.zendavia_rate_us_rating_bar)
    val zendaviaRateUsCloseBtn: Button = root.findViewById(R.id.zendavia_rate_us_close_btn)
    val zendaviaRateUsExitBtn: Button = root.findViewById(R.id.zendavia_rate_us_exit_btn)

    var isRatingSet: Boolean = false
        set(value) {
            field = value
            zendaviaRateUsBtn.isEnabled = value
        }

    init {
        zendaviaRateUsBtn.isEnabled = isRatingSet
    }

    companion object {
        @JvmStatic
        fun bind(root: View): ZendaviaDialogFragmentRateUsBinding = ZendaviaDialogFragmentRateUsBinding(root)
    }
}
