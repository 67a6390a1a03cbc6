/*
 * Carries a banner's host container, its size (Banner unless given) and an optional ad unit.
 */
package com.zendavia.jedy_core_sdk.providers.ads.requests

import android.view.ViewGroup
import com.zendavia.jedy_core_sdk.providers.ads.admob.AdMobSize

data class AdMobBannerRequest(
    val container: ViewGroup,
    val adMobSize: AdMobSize = AdMobSize.Banner,
    val adUnit: String? = null
)
