/*
 * Draws one row of a lazy premium-features list: invoking it with a row index looks up that
 * OfferFeature and shows it as a full-width FeatureItem.
 */
package com.zendavia.jedy_core_sdk.screens.premium

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zendavia.sdk.features.data.models.OfferFeature

internal class PremiumFeaturesListItem(private val items: List<OfferFeature>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        with(scope) {
            // i must lie within items, or this lookup throws.
            val feature = items[i]
            FeatureItem(
                feature.title,
                feature.isPremiumOnly,
                i,
                Modifier.fillMaxWidth()
            )
        }
    }
}
