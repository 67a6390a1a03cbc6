/*
 * Decides whether and how to prompt the user for a rating by combining remote-config values with
 * locally stored rating and user preferences. The display mode and session threshold are read
 * through FirebaseRemoteConfig, using values from jedyProperties as defaults. The session counter,
 * dialog-shown flag and user rating are read from and written to the rating preferences.
 * shouldShowRateUs compares the stored counter with the remote threshold and checks the stored
 * rating.
 */
package com.zendavia.sdk.features.data.source.rating

import com.zendavia.sdk.features.data.models.DisplayRateUsMode
import com.zendavia.sdk.features.data.models.UserRating
import com.zendavia.sdk.features.data.preferences.JedyPreference
import com.zendavia.sdk.features.data.preferences.RatingPreferences
import com.zendavia.sdk.features.data.preferences.UserPreferences
import com.zendavia.sdk.features.firebase.remote.config.FirebaseRemoteConfig
import com.zendavia.sdk.features.shared.JedyProperties
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RatingDataSourceImpl(
    private val ratingPreference: JedyPreference<RatingPreferences> = RatingPreferences.create(),
    private val userPreferences: JedyPreference<UserPreferences> = UserPreferences.create(),
    private val jedyProperties: JedyProperties = JedyProperties.create()
): RatingDataSource {
    override suspend fun getDisplayRateUsMode(): DisplayRateUsMode {
        val defaultValue = jedyProperties.getLong("display_rateus_mode")
        // The Long is narrowed with toInt, so a value outside the Int range wraps instead of
        // failing.
        val remoteValue = FirebaseRemoteConfig.getLong("display_rateus_mode", defaultValue).toInt()

        // Any remote value that matches no entry's key falls back to IN_APP_REVIEW rather than
        // throwing.
        return DisplayRateUsMode.entries.firstOrNull { it.key == remoteValue }
            ?: DisplayRateUsMode.IN_APP_REVIEW
    }

    override suspend fun getDisplayRateUsSessionStart(): Int {
        val defaultValue = jedyProperties.getLong("display_rateus_session_start")
        return FirebaseRemoteConfig.getLong(
            "display_rateus_session_start", defaultValue
        ).toInt()
    }

    override suspend fun getDisplayRateUsSessionCounter(): Int {
        return ratingPreference.getPreferences().sessionCounter
    }

    override suspend fun updateDisplayRateUsSessionCounter(count: Int) {
        // Until the user preferences record homeActivityLaunched, the new count is dropped without
        // error and the stored counter keeps its old value.
        if (!checkHomeActivityLaunched())
            return
        ratingPreference.updatePreferences {
            it.copy(sessionCounter = count)
        }
    }

    override fun rateUsDialogShown(): Flow<Boolean> {
        // Emits the dialogWasShown flag again each time the rating preferences flow emits.
        return ratingPreference.preferenceFlow.map {
            return@map it.dialogWasShown
        }
    }

    override suspend fun wasRateUsDialogShown(): Boolean {
        return ratingPreference.getPreferences().dialogWasShown
    }

    override suspend fun setRateUsDialogShown() {
        // Only ever sets the flag to true; nothing in this class sets it back to false.
        ratingPreference.updatePreferences {
            it.copy(dialogWasShown = true)
        }
    }

    private suspend fun checkHomeActivityLaunched(): Boolean {
        return userPreferences.getPreferences().homeActivityLaunched
    }

    override suspend fun getUserRating(): UserRating {
        return ratingPreference.getPreferences().rating
    }

    override suspend fun setUserRating(rating: UserRating) {
        ratingPreference.updatePreferences {
            it.copy(rating = rating)
        }
    }

    /**
     * With a threshold of 3, a counter of 2 returns false. A counter of 3 with any rating other
     * than NEGATIVE returns true. The dialog-shown flag is not consulted here.
     */
    override suspend fun shouldShowRateUs(): Boolean {
        val sessionCount = getDisplayRateUsSessionCounter()
        val sessionStart = getDisplayRateUsSessionStart()
        if (sessionCount < sessionStart) return false

        val userRating = getUserRating()
        if (userRating == UserRating.NEGATIVE) return false

        return true
    }
}
