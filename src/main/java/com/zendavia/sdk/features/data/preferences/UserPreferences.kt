/*
 * Holds the stored user state. isNewUser, appFirstLaunchTime and userGroup stay null until they
 * are set, while the flag and counter start at false and 0.
 */
package com.zendavia.sdk.features.data.preferences

import kotlinx.datetime.LocalDateTime

internal data class UserPreferences(
    val isNewUser: Boolean? = null,
    val appFirstLaunchTime: LocalDateTime? = null,
    val homeActivityLaunched: Boolean = false,
    val happyMomentSessionCounter: Int = 0,
    val userGroup: Int? = null
) {
    companion object {
        fun create(): JedyPreference<UserPreferences> {
            return UserPreferencesManager()
        }
    }
}
