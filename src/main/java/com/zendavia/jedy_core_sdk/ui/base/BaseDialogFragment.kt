/*
 * Gives dialog fragments a typed binding built from the layout named by getFragmentLayout, and
 * keeps the Context given in onAttach.
 */
package com.zendavia.jedy_core_sdk.ui.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment<V: Any>(private val bind: (View) -> V) : DialogFragment(){

    protected lateinit var binding: V
    protected lateinit var activityContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activityContext = context
    }

    @LayoutRes
    abstract fun getFragmentLayout(): Int

    /**
     * The layout is inflated without attaching to the container, and binding is assigned before
     * the view is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getFragmentLayout(), container,  false)
        binding = bind(view)
        return view
    }
}
