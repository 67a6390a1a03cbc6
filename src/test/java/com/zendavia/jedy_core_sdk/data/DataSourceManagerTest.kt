/*
 * Tests DataSourceManager's settings and stored state under Robolectric. Settings come from local
 * properties, and a remote-settings file named by a system property overrides the keys fetched
 * remotely. restartWithServer empties the cached properties and remote-config instances, marks the
 * network online and calls init again, so the new file is read as on a fresh process. Stored
 * values are checked through the manager's getters and also by reading the DataStore file
 * directly. The property is cleared after each test.
 */
package com.zendavia.jedy_core_sdk.data

import com.jalrirex.gcam.await
import com.jalrirex.gcam.waitFor
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalrirex.gcam.SplashActivity
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.models.AppLaunchRoutMode
import com.zendavia.jedy_core_sdk.data.models.DisplayRateUsMode
import com.zendavia.jedy_core_sdk.data.models.ExitDialogMode
import com.zendavia.jedy_core_sdk.data.models.HappyMomentMode
import com.zendavia.jedy_core_sdk.data.models.UserRating
import com.zendavia.jedy_core_sdk.data.models.UserStatus
import com.zendavia.jedy_core_sdk.data.sources.local.JAProperties
import com.zendavia.jedy_core_sdk.data.sources.local.datastore.PreferencesSerializer
import com.zendavia.jedy_core_sdk.data.sources.remote.RemoteConfig
import com.zendavia.jedy_core_sdk.providers.ads.AdProviderType
import com.zendavia.jedy_core_sdk.providers.analytics.AnalyticsAgent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class DataSourceManagerTest {

    /**
     * The test application. Its files directory holds the DataStore file, and its cache directory
     * holds the served settings file.
     */
    private val application: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        System.clearProperty(SERVER)
    }

    // Local settings, remote overrides for the keys fetched remotely, modes by numeric key.
    @Test
    fun settingsComeFromPropertiesAndRemoteValuesOverrideThem() {
        var manager = DataSourceManager.INSTANCE
        // The getters suspend, so each one runs through await while the main looper keeps turning.
        assertEquals(30, await { manager.getInterstitialCapping() })
        assertTrue(await { manager.isShowOnResume() })
        assertEquals(AppLaunchRoutMode.NONE, await { manager.getAppLaunchRoutMode() })
        assertEquals(DisplayRateUsMode.RATE_US_FILTER, await { manager.getDisplayRateUsMode() })
        assertEquals(ExitDialogMode.BANNER, await { manager.getExitDialogMode() })
        assertEquals("premium_lifetime_offer", await { manager.getOnetimeDefaultSku() })
        // The ad provider and the analytics agents are read without suspending.
        assertEquals(AdProviderType.ADMOB, manager.adProviderType)
        assertEquals(listOf(AnalyticsAgent.GOOGLE, AnalyticsAgent.FACEBOOK, AnalyticsAgent.TIKTOK), manager.getAnalyticsAgents())

        // Served values map by number: launch mode 2 to OFFER_INTERSTITIAL, rate-us 3 to
        // CUSTOM_RATING_DIALOG and exit 0 to DISABLED. The privacy URL is left at its local value.
        manager = restartWithServer(
            "interstitial_capping=5\nshow_on_resume=false\napp_launch_rout_mode=2\n" +
                "display_rateus_mode=3\nexit_dialog_mode=0\nprivacy_policy_url=https://remote.example\n"
        )
        assertEquals(5, await { manager.getInterstitialCapping() })
        assertFalse(await { manager.isShowOnResume() })
        assertEquals(AppLaunchRoutMode.OFFER_INTERSTITIAL, await { manager.getAppLaunchRoutMode() })
        assertEquals(DisplayRateUsMode.CUSTOM_RATING_DIALOG, await { manager.getDisplayRateUsMode() })
        assertEquals(ExitDialogMode.DISABLED, await { manager.getExitDialogMode() })
        // The privacy URL is read locally only.
        assertEquals("https://example.com/privacy", await { manager.getPrivacyPolicyUrl() })
    }

    // Debug mode overlays zendavia.test.properties and ignores remote values.
    @Test
    fun debugModeOverlaysTestPropertiesAndIgnoresRemote() {
        // Set before the restart so the rebuilt data layer reads the test overlay. The served
        // capping 5 and mode 2 are ignored, giving 0 and NONE.
        ZendaViaSDK.setDebugMode(true)
        val manager = restartWithServer("interstitial_capping=5\napp_launch_rout_mode=2\n")
        assertEquals(0, await { manager.getInterstitialCapping() })
        assertEquals(1, await { manager.getDisplayRateUsSessionStart() })
        assertEquals(AppLaunchRoutMode.NONE, await { manager.getAppLaunchRoutMode() })
        assertEquals("premium_weekly", await { manager.getInAppPurchaseSkuName() })
    }

    // Stored state is written to the DataStore file a restarted app reads back.
    @Test
    fun storedStatePersistsAndIsReported() {
        val manager = DataSourceManager.INSTANCE
        // A fixed time with seconds, so the round trip through the file is checked to the second.
        val firstLaunch = LocalDateTime.of(2024, 5, 1, 10, 15, 30)
        val endTime = firstLaunch.plusHours(24)
        // The flag starts true; setFirstOfferLaunched clears it, which the stored false below
        // confirms.
        assertTrue(await { manager.isFirstOfferLaunched() })
        await {
            // Marked first, because counters such as the day-one offer count are stored only after
            // home has launched.
            manager.setHomeActivityLaunched()
            manager.setAppFirstLaunchTime(firstLaunch)
            manager.updateOfferPageLaunchCountDayOne(2)
            manager.updateOfferOneTimeStartSessionCounter(4)
            manager.updateOfferOneTimeEndTime(endTime)
            manager.setUserRating(UserRating.POSITIVE)
            manager.setRateUsDialogShown()
            manager.updateInterstitialLastTimeShown(firstLaunch.plusMinutes(5))
            manager.updateHappyMomentSessionCounter(2)
            manager.updateUserStatus(UserStatus.PREMIUM)
            manager.setFirstOfferLaunched()
        }

        // Reads the DataStore file with the same serializer to prove the values reached disk and
        // not only memory.
        val stored = runBlocking {
            File(application.filesDir, "datastore/zendavia_preferences.pb").inputStream()
                .use { PreferencesSerializer.readFrom(it) }
        }
        assertEquals(firstLaunch, stored.appFirstLaunchTime)
        assertEquals(2, stored.offerPageLaunchCountDayOne)
        assertEquals(4, stored.offerOneTimeStartSessionCounter)
        assertEquals(endTime, stored.offerOneTimeEndTime)
        assertEquals(UserRating.POSITIVE, stored.userRating)
        assertTrue(stored.rateDialogWasShown)
        assertEquals(firstLaunch.plusMinutes(5), stored.interstitialLastTimeShown)
        assertEquals(2, stored.happyMomentSessionCounter)
        assertEquals(UserStatus.PREMIUM, stored.userStatus)
        assertFalse(stored.firstOfferLaunch)

        // The SDK's public flows report the same stored state.
        assertTrue(await { ZendaViaSDK.ratingWasShown().first() })
        assertEquals(UserStatus.PREMIUM, await { ZendaViaSDK.getUserStatusFlow().first() })
    }

    // SplashActivity copies its remote flags into its shared preferences.
    @Test
    fun splashFlagsReachSharedPreferencesFromDefaultsThenRemote() {
        val prefs = application.getSharedPreferences(application.packageName, Context.MODE_PRIVATE)
        // Built directly, without AppDriver. The flags are written asynchronously, so the looper
        // runs until the key exists.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitFor { prefs.contains("adsIsActive") }
        // With the local defaults, both flags are true.
        assertTrue(prefs.getBoolean("showRateMeDialog", false))
        assertTrue(prefs.getBoolean("adsIsActive", false))

        // Cleared with commit so the next splash writes fresh values. The served adsIsActive=false
        // overrides its default, while showRateMeDialog keeps its own.
        prefs.edit().clear().commit()
        serve("adsIsActive=false\n")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitFor { prefs.contains("adsIsActive") }
        assertTrue(prefs.getBoolean("showRateMeDialog", false))
        assertFalse(prefs.getBoolean("adsIsActive", true))
    }

    // A remote value that is empty or of the wrong type falls back to the local one; keys that
    // match no mode take each mode's fallback.
    @Test
    fun badRemoteValuesFallBack() {
        // A capping of abc is not a number and the support email is empty, so both keep their
        // local values. Launch mode 7, exit 9 and happy moment 5 fall back to their modes'
        // fallbacks. Rate-us 0 gives IN_APP_REVIEW instead of the local RATE_US_FILTER.
        val manager = restartWithServer(
            "interstitial_capping=abc\nsupport_email=\napp_launch_rout_mode=7\ndisplay_rateus_mode=0\n" +
                "exit_dialog_mode=9\nhappy_moment_mode=5\n"
        )
        assertEquals(30, await { manager.getInterstitialCapping() })
        assertEquals("support@example.com", await { manager.getSupportEmail() })
        assertEquals(AppLaunchRoutMode.NONE, await { manager.getAppLaunchRoutMode() })
        assertEquals(DisplayRateUsMode.IN_APP_REVIEW, await { manager.getDisplayRateUsMode() })
        assertEquals(ExitDialogMode.BANNER, await { manager.getExitDialogMode() })
        assertEquals(HappyMomentMode.RATE_US_INTERSTITIAL, await { manager.getHappyMomentMode() })
    }

    // Session counters are stored only once the home activity has launched; the happy-moment
    // counter always is.
    @Test
    fun sessionCountersWaitForHomeLaunch() {
        val manager = DataSourceManager.INSTANCE
        await {
            // Before home has launched, the offer and rate-us counter writes are dropped and those
            // counters read 0. The happy-moment counter write is kept.
            manager.updateOfferPageLaunchCountDayOne(1)
            manager.updateDisplayRateUsSessionCounter(3)
            manager.updateHappyMomentSessionCounter(2)
        }
        assertEquals(0, await { manager.getOfferPageLaunchCountDayOne() })
        assertEquals(0, await { manager.getDisplayRateUsSessionCounter() })
        assertEquals(2, await { manager.getHappyMomentSessionCounter() })

        await {
            // After the home mark, the same write of 3 is kept.
            manager.setHomeActivityLaunched()
            manager.updateDisplayRateUsSessionCounter(3)
        }
        assertEquals(3, await { manager.getDisplayRateUsSessionCounter() })
    }

    private fun serve(values: String) {
        // Written to the cache directory, and the system property points to its path.
        val server = File(application.cacheDir, "remote_config_server.properties").apply { writeText(values) }
        System.setProperty(SERVER, server.path)
    }

    /** A new process, online: the per-process caches are empty and the SDK's data layer starts again. */
    private fun restartWithServer(values: String): DataSourceManager {
        serve(values)
        // The network is marked online so the restarted data layer uses the served values.
        val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // Clears both static caches by reflection, as a new process would start without them.
        listOf(JAProperties::class.java, RemoteConfig::class.java).forEach {
            it.getDeclaredField("cachedInstance").apply { isAccessible = true }.set(null, null)
        }
        // Rebuilds the data layer over the application and hands back the instance the tests then
        // query.
        DataSourceManager.init(application)
        return DataSourceManager.INSTANCE
    }



    private companion object {
        /**
         * Key of the system property that names the served settings file; tearDown clears it.
         */
        const val SERVER = "firebase.remoteconfig.server"
    }
}
