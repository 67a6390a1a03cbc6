/*
 * Supplies the happy-moment settings and a per-user session counter. Mode and capping come from
 * Firebase Remote Config, with values from JedyProperties as the fallback. The counter is kept in
 * stored user preferences and is written only after the home activity has been launched.
 */
package com.zendavia.sdk.features.data.source.happymoment

import com.zendavia.sdk.features.data.models.HappyMomentMode
import com.zendavia.sdk.features.data.preferences.JedyPreference
import com.zendavia.sdk.features.data.preferences.UserPreferences
import com.zendavia.sdk.features.firebase.remote.config.FirebaseRemoteConfig
import com.zendavia.sdk.features.shared.JedyProperties

class HappyMomentDataSourceImpl(
    private val userPreference: JedyPreference<UserPreferences> = UserPreferences.create(),
    private val jedyProperties: JedyProperties = JedyProperties.create(),
) : HappyMomentDataSource {
    override suspend fun getHappyMomentMode(): HappyMomentMode {
        // toInt keeps only the low 32 bits of the Long.
        val happyMomentTypeCode = FirebaseRemoteConfig.getLong(
            "happy_moment_mode",
            jedyProperties.getLong("happy_moment_mode")
        ).toInt()
        // A code that matches no entry's key falls back to RATE_US_INTERSTITIAL.
        return HappyMomentMode.entries.find { it.key == happyMomentTypeCode } ?: HappyMomentMode.RATE_US_INTERSTITIAL
    }

    override suspend fun getHappyMomentCapping(): Int {
        return FirebaseRemoteConfig.getLong(
            "happy_moment_capping",
            jedyProperties.getLong("happy_moment_capping")
        ).toInt()
    }

    override suspend fun getHappyMomentSessionCounter(): Int {
        return userPreference
            .getPreferences()
            .happyMomentSessionCounter
    }

    override suspend fun updateHappyMomentSessionCounter(count: Int) {
        // Until homeActivityLaunched is true, the new count is dropped without any signal to the
        // caller.
        if (checkHomeActivityLaunched()) {
            userPreference.updatePreferences {
                it.copy(
                    happyMomentSessionCounter = count
                )
            }
        }

    }

    private suspend fun checkHomeActivityLaunched(): Boolean {
        return userPreference.getPreferences().homeActivityLaunched
    }

}
