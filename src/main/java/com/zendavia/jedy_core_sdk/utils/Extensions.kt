/*
 * Small Kotlin extensions for coroutine jobs, views, contexts and bundles, each working only on
 * its receiver.
 */
package com.zendavia.jedy_core_sdk.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.Job

fun Job?.isActive(): Boolean = this != null && this.isActive

fun ViewGroup.clearAndAddView(view: View) {
    removeAllViews()
    addView(view)
}

/**
 * A context that is not a LifecycleOwner is unwrapped one ContextWrapper level; if that base is
 * not one either, a ClassCastException is thrown.
 */
fun Context.getLifecycleOwner(): LifecycleOwner {
    return try {
        this as LifecycleOwner
    } catch (e: java.lang.ClassCastException) {
        (this as ContextWrapper).baseContext as LifecycleOwner
    }
}


fun Context.getUIMode(): Int {
    // Only the night-mode bits are kept, so compare the result with UI_MODE_NIGHT_YES or
    // UI_MODE_NIGHT_NO.
    return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
}

/**
 * For example, 3 dp at density 2.625 gives 7.875, which rounds to 8 px.
 */
fun Context.dpToPx(dp: Int): Int = Math.round(dp * resources.displayMetrics.density)

fun Bundle.toMap(): HashMap<String, String> {
    val map = HashMap<String, String>()
    for (key in this.keySet()) {
        // A null value becomes the string "null".
        map[key] = this[key].toString()
    }
    return map
}

fun View.hideView() {
    visibility = View.GONE
}

fun View.showView() {
    visibility = View.VISIBLE
}
