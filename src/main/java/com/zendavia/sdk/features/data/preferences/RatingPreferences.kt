/*
 * Holds the stored rating state. By default it has zero counted sessions, an UNKNOWN rating and no
 * dialog shown. create returns a manager that reads and writes it.
 */
package com.zendavia.sdk.features.data.preferences

import com.zendavia.sdk.features.data.models.UserRating

internal data class RatingPreferences(
    val sessionCounter: Int = 0,
    val rating: UserRating = UserRating.UNKNOWN,
    val dialogWasShown: Boolean = false
) {
    companion object {
        fun create(): JedyPreference<RatingPreferences> {
            return RatingPreferencesManager()
        }
    }
}
