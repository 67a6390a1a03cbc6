/*
 * Robolectric tests of the subscription offer page and the one-time offer page, run against the
 * billing client in com.android.billingclient.api. They cover texts and prices built from its
 * product details, feature rows, the terms links, purchase-button states driven by
 * InAppPurchaseManager's status, the countdown that closes the one-time page, and the analytics
 * events each action logs. Events are checked by waiting for an exact "Logging event: ..." line in
 * Robolectric's log under the FirebaseAnalytics tag. The pages load their data and even their
 * layout on later looper turns, so each check first waits through waitFor.
 */
package com.zendavia.jedy_core_sdk.ui

import com.jalrirex.gcam.await
import com.jalrirex.gcam.waitFor
import android.app.Activity
import android.app.Application
import android.graphics.Paint
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingStandInControl
import com.android.billingclient.api.SkuDetails
import com.jalrirex.gcam.HomeActivity
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager
import com.zendavia.jedy_core_sdk.providers.purchases.PurchaseState
import com.zendavia.jedy_core_sdk.ui.adapter.OfferFeaturesAdapter
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class OfferPagesTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The billing client keeps its paid products and setup code in static fields that outlive a
     * test, so the helper's reset runs after each one.
     */
    @After
    fun tearDown() = BillingStandInControl.reset()

    // Opened by hand, the page shows the weekly product, buys unpaid and just goes back.
    @Test
    fun subscriptionPageShowsProductBuysUnpaidAndGoesBack() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        ZendaViaSDK.openOfferPage(home)
        // Robolectric records a started activity instead of launching it, so the page is built
        // from the intent that openOfferPage started.
        val page = Robolectric.buildActivity(OfferPageActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The button turns on only when the purchase is neither loading nor bought, so waiting for
        // it also waits for the texts checked next.
        waitFor { page.enabled(R.id.offer_page_purchase_btn) }

        assertEquals("3 days free, then \$4.99 per week after the trial", page.text(R.id.offer_page_purchase_description_text))
        assertEquals("Start free trial", page.text(R.id.offer_page_purchase_btn))
        assertEquals(View.VISIBLE, page.view(R.id.offer_page_subscription_auto_renew_text).visibility)
        val features = page.findViewById<RecyclerView>(R.id.offer_page_features_list)
        assertEquals(3, features.adapter!!.itemCount)
        // A row reused from a premium feature for a free one shows only the free badge
        val adapter = features.adapter as OfferFeaturesAdapter
        // Binding row 1 and then row 0 into one holder checks that onBindViewHolder hides the
        // premium icon again instead of keeping it from the earlier row.
        val row = adapter.onCreateViewHolder(features, 0).also { adapter.onBindViewHolder(it, 1); adapter.onBindViewHolder(it, 0) }
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.offer_feature_basic_icon_image_premium).visibility)
        // Hidden on a page opened by hand, while the intent from getIntent(app, true, false, true)
        // in the button-state test shows it.
        assertEquals(View.GONE, page.view(R.id.offer_page_try_limited_version_btn).visibility)
        val terms = page.findViewById<TextView>(R.id.offer_page_terms_privacy_agree_text)
        // getSpans promises no order, so the spans are sorted by start and the terms link is
        // checked before the privacy link. Each click starts a view intent that is read back from
        // the page's shadow.
        val links = (terms.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).sortedBy(it::getSpanStart) }
        assertEquals(listOf("https://example.com/terms", "https://example.com/privacy"), links.map { it.onClick(terms); shadowOf(page).nextStartedActivity.dataString })

        page.button(R.id.offer_page_purchase_btn).performClick()
        awaitEvent("offer_free_trail_button_clicked {product_id=premium_weekly}")
        // Runs the purchases callback that billing posted to the main looper, which sets the
        // status read next. The product is not marked paid, so the answer is USER_CANCELED.
        idle()
        assertEquals(Result.Success(PurchaseState.NOT_PURCHASED), InAppPurchaseManager.purchaseStatus.value)
        assertFalse(page.isFinishing)

        page.view(R.id.offer_page_close_btn).performClick()
        waitFor { page.isFinishing }
        // The log keeps every line, so the show event logged when the page opened is still found
        // here. awaitEvent checks presence, not order.
        awaitEvent("offer_show_page {product_id=premium_weekly}")
        awaitEvent("offer_close_button_clicked {product_id=premium_weekly}")
    }

    // The one-time page counts down to the stored end time and routes on when it ends.
    @Test
    fun oneTimePageCountsDownShowsBothPricesAndClosesAtTheEnd() {
        // The end time, 60 seconds from now, is stored before the page is built so the page reads
        // it when it starts.
        await { DataSourceManager.INSTANCE.updateOfferOneTimeEndTime(LocalDateTime.now().plusSeconds(60)) }
        val page = Robolectric.buildActivity(OfferOneTimePageActivity::class.java,
            OfferOneTimePageActivity.getIntent(app, false)).setup().get()
        waitFor { page.text(R.id.offer_one_time_page_purchase_amount_one_time_text) == "\$19.99" }

        waitFor { page.text(R.id.offer_one_time_page_purchase_amount_text) == "\$39.99" }
        val fullPrice = page.findViewById<TextView>(R.id.offer_one_time_page_purchase_amount_text)
        assertTrue(fullPrice.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        val timer = page.text(R.id.offer_one_time_page_header_subtitle_text)
        // 60 seconds less the one or two that pass before the first tick gives 00:59 or 00:58, and
        // the regex accepts both.
        assertTrue("timer $timer", timer!!.matches(Regex("00:5[89]")))
        waitFor { page.enabled(R.id.offer_one_time_page_purchase_btn) }
        page.button(R.id.offer_one_time_page_purchase_btn).performClick()
        awaitEvent("offer_onetime_free_trail_button_clicked {product_id=premium_lifetime_offer}")
        assertFalse(page.isFinishing)

        // The page finishes only once the stored end time has passed; this waitFor is called with
        // advanceClock = true for that.
        waitFor(advanceClock = true) { page.isFinishing }
        awaitEvent("offer_onetime_show_page {product_id=premium_lifetime_offer}")
    }

    // Description text per period and trial; in-app products get the price over the bold word.
    @Test
    fun descriptionTextFollowsPeriodTrialAndType() {
        // Builds SkuDetails from JSON holding only id, type, price, period and trial, so each
        // assert varies just one of them.
        fun describe(type: String, period: String = "", trial: String = "") = OfferPageActivity.getDescriptionText(app,
            SkuDetails("""{"productId":"p","type":"$type","price":"$1","subscriptionPeriod":"$period","freeTrialPeriod":"$trial"}"""))
        // Periods are ISO 8601 durations: P1W gives "per week" and P4W "per 4 weeks", with a count
        // of 1 dropping the number.
        assertEquals("$1 per week", describe("subs", "P1W").toString())
        assertEquals("$1 per 4 weeks", describe("subs", "P4W").toString())
        assertEquals("$1 per month", describe("subs", "P1M").toString())
        assertEquals("$1 per 3 months", describe("subs", "P3M").toString())
        assertEquals("$1 per 6 months", describe("subs", "P6M").toString())
        assertEquals("$1 per year", describe("subs", "P1Y").toString())
        // The trial P1W is shown in days, so 1 week reads "7 days free", while the period P1M
        // stays "per month".
        assertEquals("7 days free, then $1 per month after the trial", describe("subs", "P1M", "P1W").toString())
        val oneTime = describe("inapp") as Spanned
        assertEquals("$1 / one-time payment", oneTime.toString())
        // single() fails unless the text holds exactly one StyleSpan, and that span must start at
        // "one-time".
        assertEquals(oneTime.indexOf("one-time"), oneTime.getSpanStart(oneTime.getSpans(0, oneTime.length, StyleSpan::class.java).single()))
        // Without product details the result is null, not an empty text.
        assertNull(OfferPageActivity.getDescriptionText(app, null))
    }

    // Purchase button: enabled only when not purchased and not loading; pending shows the progress.
    @Test
    fun buttonStatesFollowPurchaseStatusLoadingAndFirstLaunch() {
        val page = Robolectric.buildActivity(OfferPageActivity::class.java,
            OfferPageActivity.getIntent(app, true, false, true)).setup().get()
        waitFor { page.enabled(R.id.offer_page_purchase_btn) }
        val purchase = page.button(R.id.offer_page_purchase_btn)
        // With this intent the page shows the try-limited button and hides close.
        assertEquals(View.VISIBLE, page.view(R.id.offer_page_try_limited_version_btn).visibility)
        assertEquals(View.GONE, page.view(R.id.offer_page_close_btn).visibility)

        // Writing the manager's mutable status directly drives the page without any purchase flow.
        InAppPurchaseManager._purchaseStatus.value = Result.Success(PurchaseState.PENDING)
        waitFor { !purchase.isEnabled }
        // PENDING hides the button with INVISIBLE, which keeps its space in the layout, and shows
        // the progress bar.
        assertEquals(View.INVISIBLE, purchase.visibility)
        assertEquals(View.VISIBLE, page.view(R.id.offer_page_purchase_btn_pb).visibility)
        InAppPurchaseManager._purchaseStatus.value = Result.Error(IllegalStateException())
        // Nothing should change on Error, so one idle stands in for a wait before checking that
        // the button stays off.
        idle()
        assertFalse(purchase.isEnabled)
        InAppPurchaseManager._purchaseStatus.value = Result.Success(PurchaseState.NOT_PURCHASED)
        waitFor { purchase.isEnabled }
        // NOT_PURCHASED turns the button back on and removes the progress bar with GONE.
        assertEquals(View.GONE, page.view(R.id.offer_page_purchase_btn_pb).visibility)

        page.view(R.id.offer_page_try_limited_version_btn).performClick()
        waitFor { page.isFinishing }
        idle()
        // After leaving, both buttons stay off, so a second tap while the page finishes does
        // nothing.
        assertFalse(purchase.isEnabled)
        assertFalse(page.view(R.id.offer_page_try_limited_version_btn).isEnabled)
        awaitEvent("offer_limited_version_button_clicked {product_id=premium_weekly}")
    }

    // Billing unavailable: no details, a disabled purchase button that does nothing even when
    // clicked, and close still leaves, all without events.
    @Test
    fun billingFailureLeavesPageWithoutDetailsAndPurchaseInert() {
        BillingStandInControl.failSetup()
        // init runs after failSetup, so the connection it starts gets the failing setup code and
        // skuDetails ends as Error.
        InAppPurchaseManager.init(app)
        val page = Robolectric.buildActivity(OfferPageActivity::class.java,
            OfferPageActivity.getIntent(app, false, false, true)).setup().get()
        // A non-null button text means the layout has been set.
        waitFor { InAppPurchaseManager.skuDetails.value is Result.Error && page.text(R.id.offer_page_purchase_btn) != null }
        idle()
        assertEquals("", page.text(R.id.offer_page_purchase_description_text))
        assertFalse(page.button(R.id.offer_page_purchase_btn).isEnabled)
        page.button(R.id.offer_page_purchase_btn).performClick()
        page.view(R.id.offer_page_close_btn).performClick()
        waitFor { page.isFinishing }
        // Gives any late event 300 ms to reach the log before checking that none containing
        // "offer_" was logged.
        Thread.sleep(300)
        assertTrue(ShadowLog.getLogsForTag(GOOGLE).none { it.msg.contains("offer_") })
    }

    // The page sets its layout in a coroutine, so its views appear only after a first idle.
    private fun Activity.view(id: Int): View = findViewById(id)
    private fun Activity.button(id: Int): Button = findViewById(id)
    private fun Activity.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()
    private fun Activity.enabled(id: Int) = findViewById<View>(id)?.isEnabled == true

    /**
     * Matches the whole message, product parameter included, anywhere in the log collected so far.
     */
    private fun awaitEvent(event: String) =
        waitFor { ShadowLog.getLogsForTag(GOOGLE).any { it.msg == "Logging event: $event" } }

    /**
     * Runs the tasks already queued on the main looper, without waiting for new ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()



    private companion object {
        const val GOOGLE = "FirebaseAnalytics"
    }
}
