/*
 * Holds stored offer page launch state and creates an OfferPreferencesManager for it.
 */
package com.zendavia.sdk.features.data.preferences

import kotlin.time.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Callers must always pass offerOneTimeStartSessionCounter. The launch-time default is the current
 * UTC time, read whenever an instance is built without that argument.
 */
data class OfferPreferences(
    val offerPageLastLaunchTime: LocalDateTime = Clock.System.now().toLocalDateTime(TimeZone.UTC),
    val firstOfferLaunch: Boolean = true,
    val offerPageLaunchCountDayOne: Int = 0,
    val offerPageLaunchCountDayTwo: Int = 0,
    val offerPageLaunchCountDayThree: Int = 0,
    val offerOneTimeStartSessionCounter: Int,
    val oneTimeEndTime: LocalDateTime? = null,
) {
    companion object {
        fun create(): JedyPreference<OfferPreferences> = OfferPreferencesManager()
    }
}
