/*
 * Finds four views of the rate-us filter dialog in a root that is already inflated, once, when the
 * binding is built. Each field is declared non-null, so a root missing any of these ids makes bind
 * throw instead of returning a partial binding.
 */
package com.zendavia.jedy_core_sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.zendavia.jedy_core_sdk.R

/**
 * Binding of layout zendavia_dialog_fragment_rate_us_filter, written by hand in view-binding style.
 */
class ZendaviaDialogFragmentRateUsFilterBinding private constructor(root: View) {

    val zendaViaSdkRateUsPositiveBtn: ImageView = root.findViewById(R.id.zenda_via_sdk_rate_us_positive_btn)
    val zendaViaSdkRateUsNegativeBtn: ImageView = root.findViewById(R.id.zenda_via_sdk_rate_us_negative_btn)
    val zendaViaSdkRateUsDismissBtn: Button = root.findViewById(R.id.zenda_via_sdk_rate_us_dismiss_btn)
    val zendaViaSdkRateUsFilterHeaderIcon: ImageView = root.findViewById(R.id.zenda_via_sdk_rate_us_filter_header_icon)

    companion object {
        @JvmStatic
        fun bind(root: View): ZendaviaDialogFragmentRateUsFilterBinding = ZendaviaDialogFragmentRateUsFilterBinding(root)
    }
}
