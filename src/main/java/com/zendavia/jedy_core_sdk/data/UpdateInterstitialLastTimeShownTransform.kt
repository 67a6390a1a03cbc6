/*
 * Records a date-time in interstitialLastTimeShown of a preferences copy; the value comes from the
 * constructor, not the current clock.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences

import org.threeten.bp.LocalDateTime

internal class UpdateInterstitialLastTimeShownTransform(
    private val localDateTime: LocalDateTime,
) {

    suspend operator fun invoke(preferences: Preferences): Preferences {
        return preferences.copy(interstitialLastTimeShown = localDateTime)
    }
}
