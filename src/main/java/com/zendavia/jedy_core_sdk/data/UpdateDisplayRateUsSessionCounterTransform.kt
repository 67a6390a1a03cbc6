/*
 * Writes an absolute count into displayRateUsSessionCounter; the old value is never read, so the
 * caller computes any increment.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences

internal class UpdateDisplayRateUsSessionCounterTransform(
    private val count: Int,
) {

    suspend operator fun invoke(preferences: Preferences): Preferences {
        return preferences.copy(displayRateUsSessionCounter = count)
    }
}
