/*
 * Finds the exit dialog's close button in a view that is already inflated. A root without that id
 * makes construction throw, because the field is non-null.
 */
package com.zendavia.jedy_core_sdk.databinding

import android.view.View
import android.widget.Button
import com.zendavia.jedy_core_sdk.R

/**
 * Binding of layout zendavia_dialog_fragment_exit, written by hand in view-binding style.
 */
class ZendaviaDialogFragmentExitBinding private constructor(root: View) {

    val zendaviaDialogExitCloseBtn: Button = root.findViewById(R.id.zendavia_dialog_exit_close_btn)

    companion object {
        @JvmStatic
        fun bind(root: View): ZendaviaDialogFragmentExitBinding = ZendaviaDialogFragmentExitBinding(root)
    }
}
