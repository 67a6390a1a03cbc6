/*
 * Checks that ZendaViaSDK analytics calls reach each provider by reading what the providers log.
 * The logs helper filters ShadowLog lines by tag and text, and awaitLog polls them until one
 * matches. Tests that need a fresh manager clear AnalyticsManager's private static instance by
 * reflection and call AnalyticsManager.init again, so the rebuilt manager reads the current
 * properties, manifest and debug mode. Facebook's debug and APP_EVENTS logging are global
 * switches, so tearDown turns both off after every test.
 */
package com.zendavia.jedy_core_sdk.providers.analytics

import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.sources.local.JAProperties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Properties

/**
 * The AnalyticsManager under test is the one ZendaViaSDK.init built at app start. What each
 * provider received is read from the log: Facebook's own app-event log, the stand-ins' lines.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {

    /**
     * Sets the app theme before super.onCreate so it is in place while AppCompatActivity creates
     * the activity.
     */
    class CameraActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(com.jalrirex.gcam.R.style.Theme_Gcam)
            super.onCreate(savedInstanceState)
        }
    }

    /**
     * Absent from the screen-name map, so its screen_view falls back to the simple class name, as
     * the second test expects.
     */
    class FiltersFragment : Fragment()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        /**
         * These Facebook settings outlive the test, so they are cleared here; otherwise a later
         * test would see APP_EVENTS logging already on.
         */
        FacebookSdk.setIsDebugEnabled(false)
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS)
    }

    @Test
    fun eventReachesEachConfiguredProviderAsItMapsIt() {
        // Turns on Facebook's app-event logging so each event's JSON payload can be matched under
        // the FACEBOOK tag.
        showFacebookAppEvents()

        ZendaViaSDK.event("photo_taken", bundleOf("mode" to "night"))
        // The key/value form gives the same result as a one-entry bundle, as the logged
        // {filter=vivid} shows.
        ZendaViaSDK.event("filter_applied", "filter", "vivid")
        ZendaViaSDK.event("ad_impression", bundleOf("ad_type" to "banner"))

        awaitLog(GOOGLE, "Logging event: photo_taken {mode=night}")
        awaitLog(GOOGLE, "Logging event: filter_applied {filter=vivid}")
        awaitLog(FACEBOOK, "\"_eventName\":\"photo_taken\"", "\"mode\":\"night\"")
        awaitLog(FACEBOOK, "\"_eventName\":\"filter_applied\"", "\"filter\":\"vivid\"")
        awaitLog(FACEBOOK, "\"_eventName\":\"ad_impression\"", "\"ad_type\":\"banner\"")
        awaitLog(TIKTOK, "Track event: photo_taken {mode=night}")
        awaitLog(TIKTOK, "Track event: filter_applied {filter=vivid}")
        awaitLog(TIKTOK, "Track event: ad_impression {ad_type=banner}")
        // The Google provider drops ad impressions
        Thread.sleep(300)
        // A missing line cannot be awaited, so the fixed sleep above gives any late Google line
        // time to appear before the count is checked.
        assertEquals(0, logs(GOOGLE, "ad_impression").size)
    }

    @Test
    fun activityAndFragmentStartsSendScreenViews() {
        // Inits again with a map from activity class to screen name: CameraActivity is reported as
        // "Camera".
        ZendaViaSDK.init(app, mapOf(CameraActivity::class.java to "Camera"))

        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // commitNow adds and starts the fragment right away, so its screen_view is sent without
        // running the looper.
        activity.supportFragmentManager.beginTransaction().add(FiltersFragment(), null).commitNow()

        awaitLog(GOOGLE, "Logging event: screen_view {screen_class=CameraActivity, screen_name=Camera}")
        awaitLog(GOOGLE, "Logging event: screen_view {screen_class=FiltersFragment, screen_name=FiltersFragment}")
        awaitLog(TIKTOK, "Track event: screen_view {screen_class=CameraActivity, screen_name=Camera}")
    }

    @Test
    fun eventsBeforeInitAreDroppedAndDebugModeTurnsOnProviderLogging() {
        // With the instance null, the SDK calls below find no manager.
        dropManager()

        ZendaViaSDK.event("shutter_pressed", "mode", "night")
        ZendaViaSDK.screenName("Gallery", "GalleryActivity")

        // One error line for each of the two calls, so 2.
        assertEquals(2, ShadowLog.getLogsForTag("AnalyticsManager")
            .count { it.type == Log.ERROR && it.msg.startsWith("Manager was not initialized.") })
        Thread.sleep(300)
        // Sums the matching lines for both names under both tags; any delivered call would make
        // this nonzero.
        assertEquals(0, listOf("shutter_pressed", "Gallery").sumOf { logs(GOOGLE, it).size + logs(TIKTOK, it).size })
        assertFalse(FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS))

        // Debug mode is set before the manager is built, and the checks after init find Facebook
        // debug and APP_EVENTS logging on and a TikTok debug line.
        ZendaViaSDK.setDebugMode(true)
        AnalyticsManager.init(app)

        assertTrue(FacebookSdk.isDebugEnabled())
        assertTrue(FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS))
        assertTrue(ShadowLog.getLogsForTag(TIKTOK).any { it.type == Log.DEBUG && it.msg.contains("DEBUG") })
    }

    @Test
    fun agentsComeFromTheSettingWithUnknownNamesDroppedEachProviderOnce() {
        val properties = JAProperties::class.java.getDeclaredField("properties")
            .apply { isAccessible = true }.get(JAProperties.getInstance(app)) as Properties
        // getAnalyticsAgents matches names regardless of case and keeps the duplicate Google;
        // "singular" and " facebook", with its leading space, yield no agent.
        properties.setProperty("analytics_providers", "Google,singular,tiktok,google, facebook")
        assertEquals(
            listOf(AnalyticsAgent.GOOGLE, AnalyticsAgent.TIKTOK, AnalyticsAgent.GOOGLE),
            DataSourceManager.INSTANCE.getAnalyticsAgents()
        )

        dropManager()
        // Builds the manager from the new setting.
        AnalyticsManager.init(app)
        ZendaViaSDK.event("timer_set", "seconds", "3")
        awaitLog(TIKTOK, "Track event: timer_set {seconds=3}")
        awaitLog(GOOGLE, "Logging event: timer_set {seconds=3}")
        Thread.sleep(300)
        // GOOGLE appears twice in the agent list, yet the event is logged once, so the provider
        // was built only once.
        assertEquals(1, logs(GOOGLE, "timer_set").size)

        // No agent at all: the manager stays off and events are dropped
        properties.setProperty("analytics_providers", "")
        dropManager()
        AnalyticsManager.init(app)
        // An empty setting yields no agents, so init leaves the instance null and logs why.
        assertNull(manager())
        assertTrue(ShadowLog.getLogsForTag("AnalyticsManager")
            .any { it.msg == "Manager was not initialized - agents were not specified" })
    }

    @Test
    fun tikTokStaysOffWhenTheManifestHasNoMetaData() {
        // Removes the app's manifest meta-data, so the TikTok provider has none to read when init
        // runs.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = null
        dropManager()
        AnalyticsManager.init(app)
        assertTrue(ShadowLog.getLogsForTag("TikTokAnalyticsProvider").any { it.msg == "TikTok events SDK is not initialized" })
    }

    private fun showFacebookAppEvents() {
        // Facebook logs each app event its logger creates once APP_EVENTS logging is on
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
    }

    /**
     * Lines under the tag whose message contains every given part.
     */
    private fun logs(tag: String, vararg parts: String) =
        ShadowLog.getLogsForTag(tag).filter { item -> parts.all { item.msg.contains(it) } }

    /**
     * Polls every 20 ms for up to 5 seconds and fails with the tag and parts if nothing matches.
     */
    private fun awaitLog(tag: String, vararg parts: String) {
        val end = System.currentTimeMillis() + 5000
        while (logs(tag, *parts).isEmpty()) {
            assertTrue("no $tag log with ${parts.toList()}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * A static field, hence get(null) and set(null, null) below.
     */
    private val managerField = AnalyticsManager::class.java.getDeclaredField("instance")
        .apply { isAccessible = true }

    private fun manager(): Any? = managerField.get(null)

    private fun dropManager() = managerField.set(null, null)

    private companion object {
        // Log tags under which each provider's lines appear.
        const val GOOGLE = "FirebaseAnalytics"
        const val FACEBOOK = "FacebookSDK.AppEvents"
        const val TIKTOK = "TikTokBusinessSdk"
    }
}
