/*
 * Data Binding adapters for the "src", "app:tint", "strike" and "visible" attributes, exposed as
 * static functions so generated binding code can call them whenever the bound value changes.
 */
package com.zendavia.jedy_core_sdk.utils

import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.BindingAdapter

object BindingAdapters {
    @JvmStatic
    @BindingAdapter("src")
    fun imageViewSetImageResource(imageView: ImageView, imageRes: Int?) {
        // Null and 0 are ignored, so the view keeps its current image instead of being cleared.
        if(imageRes != null && imageRes != 0) imageView.setImageResource(imageRes)
    }

    @JvmStatic
    @BindingAdapter("app:tint")
    fun setImageTint(imageView: ImageView, color: Int) {
        imageView.setColorFilter(color)
    }

    @JvmStatic
    @BindingAdapter("strike")
    fun setStrike(view: TextView, enabled: Boolean) {
        view.paintFlags = if (enabled) view.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        else view.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }

    @JvmStatic
    @BindingAdapter("visible")
    fun visible(view: View, visible: Boolean?) {
        // Both null and false hide the view with GONE, so it also gives up its layout space.
        view.visibility = if (visible == true) View.VISIBLE else View.GONE
    }
}
