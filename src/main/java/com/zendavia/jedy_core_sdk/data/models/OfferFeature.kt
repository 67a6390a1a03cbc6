/*
 * Describes one offer feature: its drawable icon, title and premium-only flag.
 */
package com.zendavia.jedy_core_sdk.data.models

import androidx.annotation.DrawableRes

data class OfferFeature(
    @DrawableRes val icon: Int,
    val title: String,
    val premiumOnly: Boolean
)
