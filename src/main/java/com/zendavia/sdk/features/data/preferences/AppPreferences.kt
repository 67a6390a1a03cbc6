/*
 * Holds one stored session counter, defaulting to zero, and creates its manager.
 */
package com.zendavia.sdk.features.data.preferences

data class AppPreferences(val postponedLaunchRoutSessionsCounter: Int = 0) {
    companion object {
        fun create(): JedyPreference<AppPreferences> = AppPreferencesManager()
    }
}
