/*
 * Holds a nullable stored token and creates its preference manager.
 */
package com.zendavia.sdk.features.data.preferences

data class FirebasePreferences(val fcmToken: String?) {
    companion object {
        fun create(): JedyPreference<FirebasePreferences> = FirebasePreferencesManager()
    }
}
