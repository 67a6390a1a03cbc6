/*
 * Exercises the SDK's routing end to end with a lazily created application, so remote settings can
 * be written before the app exists. Some tests launch the app and compare the order of started
 * activities. Others call Router and DataSourceManager through await to check the interstitial
 * capping, offer page, rate-us and exit-dialog rules directly. The system property naming the
 * settings file is cleared after each test so it cannot reach the next one.
 */
package com.zendavia.jedy_core_sdk

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdActivity
import com.jalrirex.gcam.AppDriver
import com.jalrirex.gcam.HomeActivity
import com.jalrirex.gcam.await
import com.jalrirex.gcam.waitFor
import com.jalrirex.gcam.SplashActivity
import com.jalrirex.gcam.utils.InterstitialsHelper
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.HappyMomentMode
import com.zendavia.jedy_core_sdk.data.models.UserRating
import com.zendavia.jedy_core_sdk.data.models.UserStatus
import com.zendavia.jedy_core_sdk.providers.ads.InterstitialStatusCallback
import com.zendavia.jedy_core_sdk.ui.ExitDialogFragment
import com.zendavia.jedy_core_sdk.ui.OfferPageActivity
import com.zendavia.jedy_core_sdk.ui.RateUsBottomSheetDialogFragment
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RoutingTest {
    private val splash = SplashActivity::class.java.name
    private val home = HomeActivity::class.java.name
    private val ad = AdActivity::class.java.name
    private val offer = OfferPageActivity::class.java.name

    @After
    fun clearSettings() {
        System.clearProperty("firebase.remoteconfig.server")
    }

    /**
     * Writes the settings file first, because the application is only created on first use inside
     * launch.
     */
    private fun launch(vararg remote: Pair<String, Any>): AppDriver {
        AppDriver.remoteSettings(*remote)
        return AppDriver().launch()
    }

    /**
     * A getter, so every use calls Router.getInstance with the current application.
     */
    private val router get() = Router.getInstance(AppDriver().app)

    @Test
    fun interstitialOnlyOpensHomeThenTheLaunchInterstitial() {
        // Mode 1 with a capping of 0 launches splash, then home, then the ad activity, with no
        // wait required between interstitials.
        val driver = launch("app_launch_rout_mode" to 1, "interstitial_capping" to 0)
        assertEquals(listOf(splash, home, ad), driver.started)
        val homeActivity = driver.stack.map { it.get() }.first { it is HomeActivity }
        // Home is told through this boolean extra that it was opened for the launch interstitial.
        assertTrue(homeActivity.intent.getBooleanExtra(router.INTENT_ARG_LAUNCH_INTERSTITIAL_SHOW, false))
        // Backing out of the ad finishes it, and the driver resumes home beneath.
        driver.back()
        assertEquals(home, driver.top.javaClass.name)
    }

    @Test
    fun offerInterstitialShowsTheOfferThenHomeWithTheInterstitial() {
        // Mode 2 stops on the offer page first. Home and the ad come only after it is closed.
        val driver = launch("app_launch_rout_mode" to 2, "interstitial_capping" to 0)
        assertEquals(listOf(splash, offer), driver.started)
        driver.top.findViewById<View>(R.id.offer_page_close_btn).performClick()
        // The click only queues work, so run lets the looper carry it out before the list is
        // checked.
        driver.run()
        assertEquals(listOf(splash, offer, home, ad), driver.started)
    }

    @Test
    fun offerOnlyShowsTheOfferThenHomeWithoutAnAd() {
        // Mode 3 closes the offer into home, and no ad activity follows.
        val driver = launch("app_launch_rout_mode" to 3, "interstitial_capping" to 0)
        driver.top.findViewById<View>(R.id.offer_page_close_btn).performClick()
        driver.run()
        assertEquals(listOf(splash, offer, home), driver.started)
    }

    @Test
    fun offlineGoesStraightHome() {
        // The driver is created before launch so the network can be removed first. With no
        // capabilities on the active network, the app counts as offline and skips the offer that
        // mode 2 would show.
        AppDriver.remoteSettings("app_launch_rout_mode" to 2)
        val driver = AppDriver()
        val connectivity = driver.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        driver.launch()
        assertEquals(listOf(splash, home), driver.started)
    }

    @Test
    fun appResumeRoutesOnTheCurrentScreenUnlessIgnoredOnce() {
        // back closes the launch ad, leaving home on top. The return from background then starts a
        // second ad on that screen instead of a new home.
        val driver = launch("app_launch_rout_mode" to 1, "interstitial_capping" to 0).back()
        driver.backgroundAndReturn()
        assertEquals(listOf(splash, home, ad, ad), driver.started)
        driver.back()
        // Skips only the next return: the count stays at 4, and the return after it starts a fifth
        // activity.
        ZendaViaSDK.ignoreNextAppStart(driver.app)
        driver.backgroundAndReturn()
        assertEquals(4, driver.started.size)
        driver.backgroundAndReturn()
        assertEquals(5, driver.started.size)
    }

    @Test
    fun interstitialOnDemandReportsItsCloseOrRefusal() {
        // With the default launch mode, the launch ends on home with no ad.
        val driver = launch("interstitial_capping" to 0)
        val activity = driver.top as AppCompatActivity
        val events = ArrayList<String>()
        ZendaViaSDK.subscribeForInterstitialStatus(activity, object : InterstitialStatusCallback {
            override fun onClosed() { events.add("closed") }
            override fun onNotAllowed() { events.add("not allowed") }
        })
        driver.run()
        ZendaViaSDK.showInterstitial(activity)
        driver.run()
        assertEquals(ad, driver.top.javaClass.name)
        driver.back()
        // Backing out of the ad reports closed exactly once.
        assertEquals(listOf("closed"), events)

        // After ignoreNextAppStart, the next interstitial is refused. The helper's request is
        // therefore reported as not allowed, and its completion lambda still runs.
        ZendaViaSDK.ignoreNextAppStart(activity)
        InterstitialsHelper.showInterstitial(activity) { events.add("finished") }
        driver.run()
        assertEquals(setOf("closed", "not allowed", "finished"), events.toSet())
    }

    @Test
    fun rateUsOpensOnHomeOnceTheSessionsAreDue() {
        // Rate-us is due from the first session, in mode 3. Home is marked as launched before the
        // app starts, because session counters are stored only after that mark.
        AppDriver.remoteSettings("display_rateus_session_start" to 1, "display_rateus_mode" to 3)
        val driver = AppDriver()
        // Reading app creates the lazy application, so DataSourceManager exists before await uses
        // it.
        driver.app
        await { DataSourceManager.INSTANCE.setHomeActivityLaunched() }
        driver.launch()
        assertEquals(home, driver.top.javaClass.name)
        val fragments = (driver.top as AppCompatActivity).supportFragmentManager.fragments
        // The sheet is added asynchronously, so the looper runs until it appears.
        waitFor { fragments.any { it is RateUsBottomSheetDialogFragment } }
        // Still due when the app comes back: it shows on the home already there, with no new one
        (fragments.first { it is RateUsBottomSheetDialogFragment } as DialogFragment).dismiss()
        driver.backgroundAndReturn()
        assertEquals(listOf(splash, home), driver.started)
    }

    @Test
    fun happyMomentRunsTheCallbackUntilTheCappingThenShowsTheMode() {
        // With a capping of 2, the first call only runs the lambda and shows no sheet. The second
        // call shows the rate-us sheet and skips the lambda, so calls stays at 1.
        val driver = launch("happy_moment_capping" to 2, "display_rateus_mode" to 3)
        val activity = driver.top as AppCompatActivity
        var calls = 0
        ZendaViaSDK.showHappyMoment(activity, HappyMomentMode.RATE_US) { calls++ }
        driver.run()
        assertEquals(1, calls)
        assertFalse(activity.supportFragmentManager.fragments.any { it is RateUsBottomSheetDialogFragment })
        ZendaViaSDK.showHappyMoment(activity, HappyMomentMode.RATE_US) { calls++ }
        driver.run()
        assertEquals(1, calls)
        assertTrue(activity.supportFragmentManager.fragments.any { it is RateUsBottomSheetDialogFragment })
    }

    @Test
    fun backOnHomeOpensTheExitDialogInBannerMode() {
        // Mode 1 is the banner mode: back on home opens the exit dialog instead of leaving.
        val driver = launch("exit_dialog_mode" to 1).back()
        assertTrue((driver.top as AppCompatActivity).supportFragmentManager.fragments.any { it is ExitDialogFragment })
    }

    @Test
    fun backOnHomeLeavesWithTheExitDialogDisabled() {
        // Mode 0 disables the dialog, so back finishes home and the stack empties.
        assertTrue(launch("exit_dialog_mode" to 0).back().stack.isEmpty())
    }

    @Test
    fun premiumAndUserStatusReportTheStoredState() {
        val driver = launch()
        val activity = driver.top as AppCompatActivity
        // A new process starts as a free user.
        assertFalse(ZendaViaSDK.isPremium(activity))
        val statuses = ArrayList<UserStatus>()
        ZendaViaSDK.subscribeForUserStatus(activity, object : UserStatusCallback {
            override fun onUserStatus(userStatus: UserStatus) { statuses.add(userStatus) }
        })
        // Stored state is changed off the main thread. The subscriber's first report is FREE and
        // its last is PREMIUM, matching the flow.
        await { DataSourceManager.INSTANCE.updateUserStatus(UserStatus.PREMIUM) }
        await { DataSourceManager.INSTANCE.setRateUsDialogShown() }
        driver.run()
        assertEquals(UserStatus.PREMIUM, await { ZendaViaSDK.getUserStatusFlow().first() })
        assertEquals(UserStatus.FREE, statuses.first())
        assertEquals(UserStatus.PREMIUM, statuses.last())
        assertTrue(await { ZendaViaSDK.ratingWasShown().first() })
    }

    @Test
    fun cappingOfMinusOneRefusesEveryInterstitial() {
        // A capping of -1 refuses even a request that ignores capping.
        launch("interstitial_capping" to -1)
        assertFalse(await { router.isInterstitialAllowed(ignoreCapping = true) })
    }

    @Test
    fun cappingOfOneMeansOneMinute() {
        // A capping of 1 counts as one minute, so 59 seconds after the last show is still too
        // soon.
        launch("interstitial_capping" to 1)
        assertFalse(await {
            DataSourceManager.INSTANCE.updateInterstitialLastTimeShown(LocalDateTime.now().minusSeconds(59))
            router.isInterstitialAllowed()
        })
    }

    @Test
    fun cappingInSecondsAndTheOneShotIgnore() {
        // A capping of 30 counts in seconds. Ten seconds after a show is refused unless capping is
        // ignored, and 31 seconds is allowed. ignoreNextAppStart refuses exactly the one check
        // that follows it.
        launch("interstitial_capping" to 30)
        await {
            DataSourceManager.INSTANCE.updateInterstitialLastTimeShown(LocalDateTime.now().minusSeconds(10))
            assertFalse(router.isInterstitialAllowed())
            assertTrue(router.isInterstitialAllowed(ignoreCapping = true))
            DataSourceManager.INSTANCE.updateInterstitialLastTimeShown(LocalDateTime.now().minusSeconds(31))
            assertTrue(router.isInterstitialAllowed())
            router.ignoreNextAppStart()
            assertFalse(router.isInterstitialAllowed())
            assertTrue(router.isInterstitialAllowed())
        }
    }

    @Test
    fun offerPageDayRules() {
        // Each true answer counts as a showing, so the call right after it refuses. The three
        // cases are: day one with a count of 1, the third day with a count of 0, and a later day
        // whose last showing was three days earlier.
        launch("display_offer_on_resume" to 2)
        await {
            val data = DataSourceManager.INSTANCE
            data.updateAppFirstLaunchTime(LocalDateTime.now())
            data.updateOfferPageLaunchCountDayOne(1)
            assertTrue(router.shouldShowOfferPage(AppDriver().app))
            assertFalse(router.shouldShowOfferPage(AppDriver().app))

            data.updateAppFirstLaunchTime(LocalDateTime.now().minusDays(2))
            data.updateOfferPageLaunchCountDayThree(0)
            assertTrue(router.shouldShowOfferPage(AppDriver().app))
            assertFalse(router.shouldShowOfferPage(AppDriver().app))

            data.updateAppFirstLaunchTime(LocalDateTime.now().minusDays(10))
            data.updateOfferPageLastLaunchTime(LocalDateTime.now().minusDays(3))
            assertTrue(router.shouldShowOfferPage(AppDriver().app))
            assertFalse(router.shouldShowOfferPage(AppDriver().app))
        }
    }

    @Test
    fun rateUsIsNeverDueAfterANegativeRating() {
        // A session start of 0 makes rate-us due at once, and a negative rating turns it off.
        launch("display_rateus_session_start" to 0)
        await {
            assertTrue(router.shouldShowRateUs())
            DataSourceManager.INSTANCE.setUserRating(UserRating.NEGATIVE)
            assertFalse(router.shouldShowRateUs())
        }
    }
}
