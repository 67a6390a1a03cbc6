/*
 * Native ad type; layout defaults to R.layout.zendavia_native_small_view, isExitDialogAd to false.
 */
package com.zendavia.jedy_core_sdk.providers.ads.requests

import com.zendavia.jedy_core_sdk.R

data class JedyNative(
    val nativeLayoutResId: Int = R.layout.zendavia_native_small_view,
    val isExitDialogAd: Boolean = false
): JedyAdType()
