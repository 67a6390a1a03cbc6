/*
 * Puts the constructor's date-time into offerOneTimeEndTime of a preferences copy, taken as given
 * rather than derived from a duration.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences

import org.threeten.bp.LocalDateTime

internal class UpdateOfferOneTimeEndTimeTransform(
    private val localDateTime: LocalDateTime
) {

    suspend operator fun invoke(preferences: Preferences): Preferences {
        return preferences.copy(offerOneTimeEndTime = localDateTime)
    }
}
