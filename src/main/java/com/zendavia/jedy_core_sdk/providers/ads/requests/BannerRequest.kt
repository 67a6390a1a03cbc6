/*
 * Bundles the container view and ad configuration passed to createAndShowBanner.
 */
package com.zendavia.jedy_core_sdk.providers.ads.requests

import android.view.ViewGroup

data class BannerRequest(
    val container: ViewGroup,
    val adConfig: AdConfig
)
