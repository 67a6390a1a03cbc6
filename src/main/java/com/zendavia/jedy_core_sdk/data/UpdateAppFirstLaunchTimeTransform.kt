/*
 * Gives the same result as SetAppFirstLaunchTimeTransform: a preferences copy whose
 * appFirstLaunchTime is the constructor's date-time.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences

import org.threeten.bp.LocalDateTime

internal class UpdateAppFirstLaunchTimeTransform(
    private val localDateTime: LocalDateTime
) {

    suspend operator fun invoke(preferences: Preferences): Preferences {
        return preferences.copy(appFirstLaunchTime = localDateTime)
    }
}
