/*
 * Drives InAppPurchaseManager through the app's screens and startup. BillingStandInControl decides
 * what billing reports, a paid product or a failed setup, and tearDown resets it so each test
 * starts with nothing bought. Results are read from the manager's purchaseStatus, skuDetails and
 * skuOneTimeDetails flows and from the user status stored by DataSourceManager, with waitFor
 * polling until each one settles.
 */
package com.zendavia.jedy_core_sdk.providers.purchases

import com.jalrirex.gcam.await
import com.jalrirex.gcam.waitFor
import android.app.Application
import android.os.Looper
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingStandInControl
import com.jalrirex.gcam.HomeActivity
import com.jalrirex.gcam.SplashActivity
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.data.models.UserStatus
import com.zendavia.jedy_core_sdk.ui.OfferPageActivity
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

@RunWith(RobolectricTestRunner::class)
class InAppPurchaseManagerTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = BillingStandInControl.reset()

    // NOT_PURCHASED from the stand-in; a paid purchase closes the page and makes the user
    // premium, and stays owned at the next start.
    @Test
    fun paidPurchaseClosesPageMakesUserPremiumAndIsOwnedAfterRestart() {
        // The check run at app start must settle on NOT_PURCHASED before anything is bought.
        waitFor { InAppPurchaseManager.purchaseStatus.value == Result.Success(PurchaseState.NOT_PURCHASED) }
        assertFalse(ZendaViaSDK.isPremium(app))
        waitFor { storedStatus() == UserStatus.FREE }

        // Marked paid before the offer page exists, so the purchase it starts ends paid.
        BillingStandInControl.setPaid("premium_weekly")
        val page = Robolectric.buildActivity(OfferPageActivity::class.java,
            OfferPageActivity.getIntent(app, false, false, true)).setup().get()
        waitFor { page.findViewById<Button>(R.id.offer_page_purchase_btn)?.isEnabled == true }
        page.findViewById<Button>(R.id.offer_page_purchase_btn).performClick()

        // The page finishes once the purchase succeeds; the stored PREMIUM status is written
        // later, hence the wait.
        waitFor { page.isFinishing }
        assertEquals(Result.Success(PurchaseState.PURCHASED), InAppPurchaseManager.purchaseStatus.value)
        assertTrue(ZendaViaSDK.isPremium(app))
        waitFor { storedStatus() == UserStatus.PREMIUM }

        // Clearing the flow and running init again stands for a new start, so the PURCHASED that
        // follows comes from a fresh query and not from the value left by the purchase.
        InAppPurchaseManager._purchaseStatus.value = Result.Initial
        InAppPurchaseManager.init(app)
        waitFor { InAppPurchaseManager.purchaseStatus.value == Result.Success(PurchaseState.PURCHASED) }
    }

    // Billing setup failure gives errors on all three flows, and the splash still goes home.
    @Test
    fun billingSetupFailureGivesErrorsAndRoutingStillGoesHome() {
        // Setup fails on the init that follows, before the splash is built, so routing runs with
        // billing already failed.
        BillingStandInControl.failSetup()
        InAppPurchaseManager.init(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        waitFor { shadowOf(splash).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name }
        // Routing reached Home even though all three flows hold an Error.
        assertTrue(InAppPurchaseManager.purchaseStatus.value is Result.Error)
        assertTrue(InAppPurchaseManager.skuDetails.value is Result.Error)
        assertTrue(InAppPurchaseManager.skuOneTimeDetails.value is Result.Error)
    }

    /**
     * Blocks until the stored user status emits its first value.
     */
    private fun storedStatus(): UserStatus = await { DataSourceManager.INSTANCE.getUserStatus().first() }

}
