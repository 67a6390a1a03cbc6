/*
 * Base holder for RecyclerView rows; each subclass fills its inflated view in bind.
 */
package com.zendavia.jedy_core_sdk.ui.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(
    protected val view: View
) : RecyclerView.ViewHolder(view) {

    abstract fun bind(data: T, position: Int)
}
