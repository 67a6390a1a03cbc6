/*
 * Holds a piece of display text paired with the URL it opens.
 */
package com.zendavia.jedy_core_sdk.data.models

data class ClickableLink(
    val clickableText: String,
    val url: String
)
