/*
 * Holds a serializable, immutable snapshot of stored app state: launch times, offer and rating
 * counters, and user status. Every field has a default, so both a new instance and one decoded
 * from data missing some fields are complete.
 */
package com.zendavia.jedy_core_sdk.data.models

import kotlinx.serialization.Serializable
import org.threeten.bp.LocalDateTime

/**
 * Defaults are evaluated at each construction, so a missing offerPageLastLaunchTime decodes as the
 * current time. The nullable times and isNewUser stay null until set. Every counter starts at 0
 * except offerOneTimeStartSessionCounter, which starts at 1.
 */
@Serializable
data class Preferences(
    @Serializable(with = LocalDateTimeSerializer::class)
    val appFirstLaunchTime: LocalDateTime? = null,
    @Serializable(with = LocalDateTimeSerializer::class)
    val offerPageLastLaunchTime: LocalDateTime = LocalDateTime.now(),
    val userStatus: UserStatus = UserStatus.FREE,
    val firstOfferLaunch: Boolean = true,
    val homeActivityLaunched: Boolean = false,
    val isNewUser: Boolean? = null,
    val offerPageLaunchCountDayOne: Int = 0,
    val offerPageLaunchCountDayTwo: Int = 0,
    val offerPageLaunchCountDayThree: Int = 0,
    val displayRateUsSessionCounter: Int = 0,
    val userRating: UserRating = UserRating.UNKNOWN,
    val offerOneTimeStartSessionCounter: Int = 1,
    @Serializable(with = LocalDateTimeSerializer::class)
    val offerOneTimeEndTime: LocalDateTime? = null,
    @Serializable(with = LocalDateTimeSerializer::class)
    val interstitialLastTimeShown: LocalDateTime? = null,
    val happyMomentSessionCounter: Int = 0,
    val rateDialogWasShown: Boolean = false,
)
