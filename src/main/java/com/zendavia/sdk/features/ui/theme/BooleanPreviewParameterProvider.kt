/*
 * Supplies false and then true, so a preview renders once for each Boolean parameter value.
 */
package com.zendavia.sdk.features.ui.theme

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

class BooleanPreviewParameterProvider : PreviewParameterProvider<Boolean> {
    override val values: Sequence<Boolean>
        get() = sequenceOf(false, true)
}
