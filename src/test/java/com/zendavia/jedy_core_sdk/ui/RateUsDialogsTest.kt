/*
 * Robolectric tests of ZendaViaSDK.showRateDialog with the thumbs dialog, the star-rating bottom
 * sheet and in-app review, and with a stored rating that decides in place of the mode. Each test
 * opens a mode on HomeActivity, finds the dialog fragment by its tag once it has a view, and
 * clicks a button. It then checks the stored UserRating, how many times the callback ran, the
 * started intent, and the router and shown flags. Where the counter is asserted, each call ends in
 * exactly one callback, however the dialog closed.
 */
package com.zendavia.jedy_core_sdk.ui

import com.jalrirex.gcam.await
import com.jalrirex.gcam.waitFor
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.RatingBar
import androidx.fragment.app.DialogFragment
import com.jalrirex.gcam.HomeActivity
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.Router
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.DisplayRateUsMode
import com.zendavia.jedy_core_sdk.data.models.UserRating
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RateUsDialogsTest {

    private lateinit var activity: HomeActivity
    /**
     * Counts callbacks across all the calls a test makes, so a second call is checked against 2.
     */
    private var callbacks = 0

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    // Without a mode the configured one (display_rateus_mode=2) opens the thumbs dialog.
    @Test
    fun thumbsUpStoresPositiveOpensStorePageAndSkipsNextStart() {
        ZendaViaSDK.showRateDialog(activity) { callbacks++ }
        val dialog = waitForDialog(FILTER_TAG)
        dialog.requireView().findViewById<android.view.View>(R.id.zenda_via_sdk_rate_us_positive_btn).performClick()

        waitFor { !dialog.isAdded }
        assertEquals(UserRating.POSITIVE, await { DataSourceManager.INSTANCE.getUserRating() })
        assertEquals(1, callbacks)
        // Thumbs up opens the store page for this app's package.
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        // The router then reports that the next offer or interstitial is to be ignored.
        assertTrue(Router.getInstance(activity).shouldIgnoreNextOfferOrInterstitial())
        // first() reads the flag's current value from the flow.
        assertTrue(await { DataSourceManager.INSTANCE.wasRateUsDialogShown().first() })
    }

    @Test
    fun thumbsDialogDismissKeepsRatingAndThumbsDownStoresNegative() {
        ZendaViaSDK.showRateDialog(activity, DisplayRateUsMode.RATE_US_FILTER) { callbacks++ }
        var dialog = waitForDialog(FILTER_TAG)
        dialog.requireView().findViewById<Button>(R.id.zenda_via_sdk_rate_us_dismiss_btn).performClick()
        waitFor { !dialog.isAdded }
        assertEquals(1, callbacks)
        // Dismiss runs the callback but stores no rating, which is why the dialog can open a
        // second time in this test.
        assertEquals(UserRating.UNKNOWN, await { DataSourceManager.INSTANCE.getUserRating() })

        ZendaViaSDK.showRateDialog(activity, DisplayRateUsMode.RATE_US_FILTER) { callbacks++ }
        dialog = waitForDialog(FILTER_TAG)
        dialog.requireView().findViewById<android.view.View>(R.id.zenda_via_sdk_rate_us_negative_btn).performClick()
        waitFor { !dialog.isAdded }
        assertEquals(2, callbacks)
        assertEquals(UserRating.NEGATIVE, await { DataSourceManager.INSTANCE.getUserRating() })
        // A negative answer starts no activity, so nextStartedActivity has nothing to return.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    // The rate button waits for a rating; 4 or 5 stars go to the store page.
    @Test
    fun highStarRatingStoresPositiveAndOpensStorePage() {
        ZendaViaSDK.showRateDialog(activity, DisplayRateUsMode.CUSTOM_RATING_DIALOG) { callbacks++ }
        val sheet = waitForDialog(STARS_TAG)
        val rateButton = sheet.requireView().findViewById<Button>(R.id.zendavia_rate_us_btn)
        // The rate button stays off until a rating is set, and setting the rating in code is
        // enough to turn it on.
        assertFalse(rateButton.isEnabled)
        sheet.requireView().findViewById<RatingBar>(R.id.zendavia_rate_us_rating_bar).rating = 4f
        assertTrue(rateButton.isEnabled)
        rateButton.performClick()

        waitFor { !sheet.isAdded }
        assertEquals(UserRating.POSITIVE, await { DataSourceManager.INSTANCE.getUserRating() })
        assertEquals(1, callbacks)
        // 4 stars is handled like thumbs up: positive rating, store page and router flag.
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(Router.getInstance(activity).shouldIgnoreNextOfferOrInterstitial())
    }

    @Test
    fun lowStarRatingSendsFeedbackEmailOrOpensMailAppStorePage() {
        // 3 stars stores NEGATIVE and starts a SENDTO mail intent whose body carries the rating as
        // 3/5.
        rateWithStars(3f)
        assertEquals(UserRating.NEGATIVE, await { DataSourceManager.INSTANCE.getUserRating() })
        assertEquals(1, callbacks)
        val email = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertArrayEquals(arrayOf("support@example.com"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Feedback on GCam", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("3/5"))

        // No mail app: the mail app's store page opens instead.
        await { DataSourceManager.INSTANCE.setUserRating(UserRating.UNKNOWN) }
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves. The mail intent therefore fails, and only the store intent
        // registered next can start.
        shadowOf(activity.application).checkActivities(true)
        val gmailPage = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gm"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(gmailPage, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        rateWithStars(1f)
        assertEquals(2, callbacks)
        // Once the mail intent fails, 1 star falls back to the mail app's store page, and the
        // callback still runs once.
        assertEquals(gmailPage.dataString, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun starsCloseDismissesAndExitFinishesTheScreen() {
        ZendaViaSDK.showRateDialog(activity, DisplayRateUsMode.CUSTOM_RATING_DIALOG) { callbacks++ }
        var sheet = waitForDialog(STARS_TAG)
        sheet.requireView().findViewById<Button>(R.id.zendavia_rate_us_close_btn).performClick()
        waitFor { !sheet.isAdded }
        assertEquals(1, callbacks)
        // Close only dismisses: the activity stays open and the rating stays UNKNOWN.
        assertFalse(activity.isFinishing)
        assertEquals(UserRating.UNKNOWN, await { DataSourceManager.INSTANCE.getUserRating() })

        ZendaViaSDK.showRateDialog(activity, DisplayRateUsMode.CUSTOM_RATING_DIALOG) { callbacks++ }
        sheet = waitForDialog(STARS_TAG)
        sheet.requireView().findViewById<Button>(R.id.zendavia_rate_us_exit_btn).performClick()
        // Exit finishes the activity during the click, so no wait is needed.
        assertTrue(activity.isFinishing)
    }

    // Here no Play Store answers, and the review still ends in the callback and counts as shown.
    @Test
    fun inAppReviewRunsCallbackAndCountsAsShown() {
        ZendaViaSDK.showRateDialog(activity, DisplayRateUsMode.IN_APP_REVIEW) { callbacks++ }
        waitFor { callbacks == 1 }
        waitFor { await { DataSourceManager.INSTANCE.wasRateUsDialogShown().first() } }
        // In-app review opens no dialog fragment. The callback and the shown flag are both awaited
        // because they arrive after the call returns.
        assertTrue(activity.supportFragmentManager.fragments.none { it is DialogFragment })
    }

    // A stored rating overrides the mode asked for.
    @Test
    fun storedNegativeShowsNothingAndStoredPositiveGoesToInAppReview() {
        await { DataSourceManager.INSTANCE.setUserRating(UserRating.NEGATIVE) }
        ZendaViaSDK.showRateDialog(activity, DisplayRateUsMode.CUSTOM_RATING_DIALOG) { callbacks++ }
        waitFor { callbacks == 1 }
        assertTrue(activity.supportFragmentManager.fragments.none { it is DialogFragment })
        // A stored NEGATIVE skips the dialog but still runs the callback, and the shown flag stays
        // false.
        assertFalse(await { DataSourceManager.INSTANCE.wasRateUsDialogShown().first() })

        await { DataSourceManager.INSTANCE.setUserRating(UserRating.POSITIVE) }
        ZendaViaSDK.showRateDialog(activity, DisplayRateUsMode.RATE_US_FILTER) { callbacks++ }
        // A stored POSITIVE takes the in-app review path although RATE_US_FILTER was asked for: no
        // fragment opens and the shown flag turns true.
        waitFor { callbacks == 2 }
        waitFor { await { DataSourceManager.INSTANCE.wasRateUsDialogShown().first() } }
        assertTrue(activity.supportFragmentManager.fragments.none { it is DialogFragment })
    }

    /**
     * Opens the star sheet, sets the rating, presses rate and waits until the sheet is removed.
     * The started intent is left for the caller to read.
     */
    private fun rateWithStars(stars: Float) {
        ZendaViaSDK.showRateDialog(activity, DisplayRateUsMode.CUSTOM_RATING_DIALOG) { callbacks++ }
        val sheet = waitForDialog(STARS_TAG)
        sheet.requireView().findViewById<RatingBar>(R.id.zendavia_rate_us_rating_bar).rating = stars
        sheet.requireView().findViewById<Button>(R.id.zendavia_rate_us_btn).performClick()
        waitFor { !sheet.isAdded }
    }

    /**
     * The fragment is committed on a later turn, so this waits until the tagged fragment exists
     * and has its view before returning it.
     */
    private fun waitForDialog(tag: String): DialogFragment {
        waitFor { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }



    private companion object {
        /**
         * Each tag is the dialog class's full name plus .TAG, as looked up with findFragmentByTag.
         */
        const val FILTER_TAG = "com.zendavia.jedy_core_sdk.ui.RateUsDialogFragment.TAG"
        const val STARS_TAG = "com.zendavia.jedy_core_sdk.ui.RateUsBottomSheetDialogFragment.TAG"
    }
}
