/*
 * Reads launch, offer, support and splash settings by asking Firebase Remote Config for each key,
 * passing the JedyProperties value under the same key as the default. The postponed-session
 * counter is kept in the AppPreferences store, and the ignore-next-start flag is kept in
 * SessionData. Numeric settings arrive as Long and are narrowed to Int, and mode numbers are
 * mapped onto enum entries.
 */
package com.zendavia.sdk.features.data.source.app

import com.zendavia.sdk.features.data.data.SessionData
import com.zendavia.sdk.features.data.models.AppLaunchRouteMode
import com.zendavia.sdk.features.data.preferences.AppPreferences
import com.zendavia.sdk.features.data.preferences.JedyPreference
import com.zendavia.sdk.features.firebase.remote.config.FirebaseRemoteConfig
import com.zendavia.sdk.features.shared.JedyProperties

/**
 * Each of the three stores has a factory default, so the class can be built with no arguments or
 * with substitutes passed in.
 */
class AppConfigurationDataSourceImpl(
    private val dataStore: JedyPreference<AppPreferences> = AppPreferences.create(),
    private val jedyProperties: JedyProperties = JedyProperties.create(),
    private val sessionData: SessionData = SessionData.create()
) : AppConfigurationDataSource {
    override suspend fun getPostponeLaunchRoutSessions(): Int {
        // toInt keeps only the low 32 bits, so a remote value above Int.MAX_VALUE wraps around
        // rather than being clamped.
        return FirebaseRemoteConfig.getLong(
            "postpone_launch_rout_sessions",
            jedyProperties.getLong("postpone_launch_rout_sessions")
        ).toInt()
    }

    override suspend fun getPostponeLaunchRoutSessionsPreference(): Int {
        return dataStore.getPreferences().postponedLaunchRoutSessionsCounter
    }

    override suspend fun updatePostponedLaunchRoutSessions(count: Int) {
        // Replaces only the counter through copy and leaves every other preference field as it
        // was.
        dataStore.updatePreferences {
            it.copy(postponedLaunchRoutSessionsCounter = count)
        }
    }

    override suspend fun getAppLaunchRoutMode(): AppLaunchRouteMode {
        val modeKey = FirebaseRemoteConfig.getLong(
            "app_launch_rout_mode",
            jedyProperties.getLong("app_launch_rout_mode")
        ).toInt()

        // Matches the number against each entry's key: 2 picks the entry whose key is 2, while a
        // number that no entry carries gives null, which becomes NONE.
        return AppLaunchRouteMode.entries.firstOrNull { it.key == modeKey } ?: AppLaunchRouteMode.NONE
    }

    override suspend fun getDisplayOfferOnResume(): Int {
        return FirebaseRemoteConfig.getLong(
            "display_offer_on_resume",
            jedyProperties.getLong("display_offer_on_resume")
        ).toInt()
    }

    override suspend fun getSupportEmail(): String {
        return FirebaseRemoteConfig.getString(
            "support_email",
            jedyProperties.getString("support_email")
        )
    }

    override fun getHomeActivityClassName(): String {
        return jedyProperties.getString("home_activity_class_name")
    }

    override suspend fun isSplashProgressBarDisabled(): Boolean {
        return FirebaseRemoteConfig.getBoolean(
            "splash_progress_bar_disabled",
            jedyProperties.getBoolean("splash_progress_bar_disabled")
        )
    }

    private companion object {
        @Deprecated("Will be removed in future")
        const val IGNORE_NEXT_APP_START = "ignore_next_app_start"
    }

    override fun setIgnoreNextAppStart(ignore: Boolean) {
        // The setter and the getter share the IGNORE_NEXT_APP_START key, so the value saved here
        // is what shouldIgnoreNextAppStart reads back.
        sessionData.saveBoolean(IGNORE_NEXT_APP_START, ignore)
    }

    override fun shouldIgnoreNextAppStart(): Boolean {
        return sessionData.getBoolean(IGNORE_NEXT_APP_START)
    }

    override fun getPrivacyPolicyUrl(): String? {
        return jedyProperties.getString("privacy_policy_url")
    }

    override fun getTermsConditionsUrl(): String? {
        return jedyProperties.getString("terms_conditions_url")
    }
}
