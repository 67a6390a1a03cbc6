/*
 * Gives bottom sheet fragments a typed view binding and the attached Context. onAttach stores the
 * context, onCreateView inflates the subclass layout and turns it into a binding through the
 * constructor function, and onCreateDialog optionally forces the sheet fully open when shown.
 */
package com.zendavia.jedy_core_sdk.ui.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * bind converts the inflated root view into the binding type, for example a generated binding's
 * bind method.
 */
abstract class BaseBottomSheetDialogFragment<V: Any>(private val bind: (View) -> V) : BottomSheetDialogFragment(){

    /**
     * Set in onCreateView, so reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var binding: V
    protected lateinit var activityContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activityContext = context
    }

    @get:LayoutRes
    abstract val fragmentLayout: Int

    abstract val isExpanded: Boolean

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The listener runs each time the dialog is shown, so the sheet opens expanded and skips
        // the collapsed state when dismissed by dragging.
        if (isExpanded) {
            (dialog as BottomSheetDialog).setOnShowListener { _ ->
                val behavior = dialog.behavior
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isFitToContents = true
            }
        }
        return dialog

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(fragmentLayout, container, false)
        binding = bind(view)
        return view
    }
}
