/*
 * Builds a preferences copy whose appFirstLaunchTime is the time fixed at construction.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences

import org.threeten.bp.LocalDateTime

internal class SetAppFirstLaunchTimeTransform(
    private val time: LocalDateTime,
) {

    /**
     * Overwrites any earlier value, even one already set.
     */
    suspend operator fun invoke(preferences: Preferences): Preferences {
        return preferences.copy(appFirstLaunchTime = time)
    }
}
