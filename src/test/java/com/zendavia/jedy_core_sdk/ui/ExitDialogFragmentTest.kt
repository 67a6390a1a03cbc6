/*
 * Robolectric tests of the exit sheet that back opens on the home screen. The sheet opens expanded
 * with a native ad, its close button finishes home, swiping it away keeps home open, and the
 * router still counts it as shown after home is paused and resumed. pressBack and waitFor run the
 * main looper by hand, so each check waits for the work that the sheet and the ad load post there.
 */
package com.zendavia.jedy_core_sdk.ui

import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalrirex.gcam.HomeActivity
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.Router
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.ads.AdManager
import com.zendavia.jedy_core_sdk.providers.ads.ui.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ExitDialogFragmentTest {

    /**
     * Kept so the foreground test can move HomeActivity through pause, stop, start and resume.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var activity: HomeActivity

    @Before
    fun setUp() {
        // The process start preloads the exit dialog's native ad (exit_dialog_mode=1, BANNER).
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        activity = controller.get()
        // Back is pressed only once a callback is enabled, because with none the dispatcher falls
        // back to the activity's default back handling instead of opening the sheet.
        waitFor { AdManager.nativeAdStatus.value is Result.Success && activity.onBackPressedDispatcher.hasEnabledCallbacks() }
    }

    // Back on home opens the sheet expanded with the native ad; its button leaves home.
    @Test
    fun backOnHomeOpensExpandedExitDialogWithNativeAdAndCloseFinishesHome() {
        val dialog = pressBack()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, (dialog.dialog as BottomSheetDialog).behavior.state)
        val adView = (dialog.requireView() as ViewGroup).getChildAt(0) as AdView
        // The TemplateView gains children only after the ad is bound into it, so this polls
        // instead of asserting at once.
        waitFor { ((adView.getChildAt(0) as? TemplateView)?.childCount ?: 0) > 0 }

        dialog.requireView().findViewById<Button>(R.id.zendavia_dialog_exit_close_btn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun swipingExitDialogAwayStaysOnHome() {
        val dialog = pressBack()
        (dialog.dialog as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_HIDDEN
        // Hiding the sheet removes the fragment on a later looper turn, so the test waits for that
        // before checking home.
        waitFor { !dialog.isAdded }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun exitDialogStillCountsAsShownAfterHomeReturnsToTheForeground() {
        pressBack()
        controller.pause().stop().start().resume()
        assertTrue(Router.getInstance(activity).isOfferPageOrInterstitialOrRateUsOrExitDialogDisplaying(activity))
    }

    private fun pressBack(): ExitDialogFragment {
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { activity.supportFragmentManager.fragments.any { it is ExitDialogFragment && it.dialog?.isShowing == true } }
        return activity.supportFragmentManager.fragments.first { it is ExitDialogFragment } as ExitDialogFragment
    }

    /**
     * Each turn runs the queued main-looper tasks, then sleeps 5 ms so background work can move
     * on. After 10 seconds without the condition it throws IllegalStateException. A condition that
     * is already true returns without running the looper.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
