package com.zendavia.jedy_core_sdk.providers.ads

import com.jalrirex.gcam.await
import com.jalrirex.gcam.waitFor
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.android.billingclient.api.BillingStandInControl
import com.jalrirex.gcam.AppDriver
import com.jalrirex.gcam.HomeActivity
import com.jalrirex.gcam.SplashActivity
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.vungle.ads.VunglePrivacySettings
import com.zendavia.jedy_core_sdk.Router
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.data.sources.local.JAProperties
import com.zendavia.jedy_core_sdk.providers.ads.admob.AdMobAdProvider
import com.zendavia.jedy_core_sdk.providers.ads.requests.AdConfig
import com.zendavia.jedy_core_sdk.providers.ads.requests.BannerRequest
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyBanner
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyNative
import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager
import com.zendavia.jedy_core_sdk.providers.purchases.PurchaseState
import com.zendavia.jedy_core_sdk.ui.ExitDialogFragment
import com.zendavia.jedy_core_sdk.ui.custom_view.AdPlaceholder
import com.zendavia.jedy_core_sdk.utils.ZendaViaAdAdapter
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.threeten.bp.LocalDateTime

/**
 * AdManager and the AdMobAdProvider as the app builds them (ZendaViaSDK.init in the real
 * Application), over the Google Mobile Ads / UMP stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        MBridgeSDKFactory.getMBridgeSDK().apply { consent = null; doNotTrack = null }
        VunglePrivacySettings.apply { gdprStatus = null; ccpaStatus = null }
    }

    @After
    fun tearDown() {
        BillingStandInControl.reset()
    }

    // The splash asks for consent, tells the partner networks, starts the ads, then routes on.
    @Test
    fun splashRequestsConsentStartsAdsThenRoutes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { ZendaViaSDK.adsHasBeenInitialized }

        // The stand-in's consent needs no form and is not OBTAINED: no consent passed on.
        assertEquals(0, MBridgeSDKFactory.getMBridgeSDK().consent)
        assertEquals(true, MBridgeSDKFactory.getMBridgeSDK().doNotTrack)
        assertEquals(false, VunglePrivacySettings.gdprStatus)
        assertEquals(false, VunglePrivacySettings.ccpaStatus)
        waitFor { shadowOf(splash).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name }
    }

    // Preloaded at process start, shown in AdActivity, show time stored, close reported, reloaded.
    @Test
    fun interstitialPreloadsShowsClosesAndReloads() {
        launchSplash()
        waitFor { AdManager.interstitialAdStatus.value is Result.Success }
        val firstAd = provider()._interstitialAd.value.value
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        var closes = 0
        home.lifecycleScope.launch { AdManager.interstitialAdOnClose.collect { closes++ } }
        val before = LocalDateTime.now().minusSeconds(1)

        AdManager.showInterstitial(home)
        val adActivity = openAdActivity(home)
        views(adActivity.window.decorView).filterIsInstance<Button>().single().performClick()

        assertTrue(adActivity.isFinishing)
        assertTrue(provider()._interstitialAd.value !is Result.Success)
        waitFor { closes == 1 }
        waitFor { await { DataSourceManager.INSTANCE.getInterstitialLastTimeShown() }?.isBefore(before) == false }
        waitFor { AdManager.interstitialAdStatus.value is Result.Success }
        assertNotSame(firstAd, provider()._interstitialAd.value.value)
    }

    // Shimmer placeholder while loading, then the banner; a click is tracked; it dies with its owner.
    @Test
    fun bannerShowsPlaceholderThenAdTracksClickAndFollowsLifecycle() {
        launchSplash()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        val container = FrameLayout(home).also { home.setContentView(it) }

        ZendaViaSDK.createAndShowBanner(home, BannerRequest(container, AdConfig(JedyBanner())))
        var shimmering = false
        stepUntil({ container.getChildAt(0) is AdView }) {
            val placeholder = container.getChildAt(0) as? AdPlaceholder
            shimmering = shimmering || placeholder?.binding?.shimmerLayout?.isShimmerStarted == true
        }
        assertTrue(shimmering)
        val adView = container.getChildAt(0) as AdView
        assertEquals("ca-app-pub-3940256099942544/6300978111", adView.adUnitId)
        // A refresh loads again through the same listener, after the first result.
        adView.loadAd(AdRequest.Builder().build())
        shadowOf(Looper.getMainLooper()).idle()

        adView.performClick()
        awaitLog("FirebaseAnalytics", "ad_click", "ad_provider=ADMOB", "ad_unit_name=ca-app-pub-3940256099942544/6300978111")
        // The click leaves the app, so its return must not count as an app start.
        assertTrue(Router.getInstance(home).shouldIgnoreNextOfferOrInterstitial())

        assertTrue(adView.childCount > 0)
        controller.pause().stop().destroy()
        assertEquals(0, adView.childCount)
    }

    // The exit dialog's native ad is preloaded (exit mode BANNER) and shown by the exit dialog.
    @Test
    fun exitDialogShowsThePreloadedNativeAd() {
        launchSplash()
        waitFor { AdManager.nativeAdStatus.value is Result.Success }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

        home.onBackPressedDispatcher.onBackPressed()
        waitFor { home.supportFragmentManager.fragments.any { it is ExitDialogFragment && it.view != null } }
        val dialog = home.supportFragmentManager.fragments.first { it is ExitDialogFragment }
        waitFor {
            views(dialog.requireView()).filterIsInstance<TemplateView>().any { it.childCount > 0 }
        }
    }

    // Ad rows at the adapter's interval, each filled with a banner; items keep their order.
    @Test
    fun adapterPlacesAdRowsAtIntervalAndFillsThem() {
        launchSplash()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val items = (0 until 7).mapTo(ArrayList()) { "item $it" }
        val recycler = RecyclerView(home).apply {
            layoutManager = LinearLayoutManager(home)
            adapter = object : ZendaViaAdAdapter<String>(home, items, 3) {
                override fun getAdConfig() = AdConfig(JedyBanner())
                override fun onCreateOuterViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(TextView(parent.context)) {}
                override fun onBindOuterViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    (holder.itemView as TextView).text = items[position]
                }
            }
        }
        home.setContentView(recycler)
        fun layOut() {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 1080, 20000)
        }
        layOut()

        assertEquals(9, recycler.adapter!!.itemCount)
        val adRows = (0 until 9).filter { recycler.findViewHolderForAdapterPosition(it) is ZendaViaAdAdapter<*>.AdsViewHolder }
        assertEquals(listOf(3, 7), adRows)
        assertEquals("item 3", (recycler.findViewHolderForAdapterPosition(4)!!.itemView as TextView).text)
        waitFor {
            adRows.all { (recycler.findViewHolderForAdapterPosition(it)!!.itemView as ViewGroup).getChildAt(0) is AdView }
        }

        // Both ad rows vanish with the items, and the list lays out again without them
        items.subList(2, 7).clear()
        recycler.adapter!!.notifyItemRangeRemoved(2, 5)
        layOut()
        assertEquals("item 1", (recycler.findViewHolderForAdapterPosition(1)!!.itemView as TextView).text)
    }

    // The process came back on a non-launcher screen: ads are started from there.
    @Test
    fun adsStartWhenProcessResumesOnANonLauncherScreen() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor { ZendaViaSDK.adsHasBeenInitialized }
        waitFor { AdManager.interstitialAdStatus.value is Result.Success }
        waitFor { AdManager.nativeAdStatus.value is Result.Success }
    }

    // An interstitial shown on home reports its paid impression to the analytics providers
    // (Firebase's provider drops ad impressions by its own rule; TikTok's receives them).
    @Test
    fun interstitialShownOnHomeReportsItsPaidImpression() {
        val driver = AppDriver().launch()
        ZendaViaSDK.showInterstitial(driver.top as AppCompatActivity)
        driver.run()
        assertEquals(AdActivity::class.java.name, driver.top.javaClass.name)
        awaitLog("TikTokBusinessSdk", "Track event: ad_impression", "ad_provider=ADMOB", "ad_type=INTERSTITIAL",
            "ad_unit_name=ca-app-pub-3940256099942544/1033173712", "currency=USD", "value=0.001")
    }

    // Capping -1 turns interstitials off: nothing loads while the other ads do.
    @Test
    fun cappingMinusOneLoadsNoInterstitial() {
        setting("interstitial_capping", "-1")
        launchSplash()
        waitFor { AdManager.nativeAdStatus.value is Result.Success }
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(Result.Initial, AdManager.interstitialAdStatus.value)
    }

    // A premium user gets no new interstitial: the reload after a close ends in an error.
    @Test
    fun premiumUserGetsNoReloadAfterClose() {
        launchSplash()
        waitFor { AdManager.interstitialAdStatus.value is Result.Success }
        waitFor { InAppPurchaseManager.purchaseStatus.value is Result.Success }
        BillingStandInControl.setPaid("premium_weekly")
        await { InAppPurchaseManager.getPurchaseStatus() }
        assertEquals(Result.Success(PurchaseState.PURCHASED), InAppPurchaseManager.purchaseStatus.value)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

        AdManager.showInterstitial(home)
        openAdActivity(home).onBackPressed()

        waitFor { AdManager.interstitialAdStatus.value is Result.Error }
        assertEquals("Not free status", (AdManager.interstitialAdStatus.value as Result.Error).message)
        AdManager.showInterstitial(home)
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }
            .none { it.component?.className == AdActivity::class.java.name })
    }

    // A failed interstitial load is tried once more, then reported; the network coming back clears
    // the error so the next start loads again.
    @Test
    fun failedInterstitialRetriesOnceThenErrorsUntilNetworkReturns() {
        setting("ad_unit_interstitial", "")
        launchSplash()
        waitFor { AdManager.interstitialAdStatus.value is Result.Error }
        assertEquals(2, emptyUnitRequests())

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        waitFor { AdManager.interstitialAdStatus.value == Result.Initial }
    }

    // A native ad that fails (empty unit) shows the placeholder, retries once, then leaves the slot empty.
    @Test
    fun failedNativeAdLeavesAnEmptySlotAfterOneRetry() {
        launchSplash()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val container = FrameLayout(home).also { home.setContentView(it) }

        ZendaViaSDK.createAndShowBanner(home, BannerRequest(container, AdConfig(JedyNative(), adUnit = "")))
        stepUntil({ container.getChildAt(0) is AdPlaceholder })
        waitFor { container.childCount == 0 }
        assertEquals(2, emptyUnitRequests())
    }

    private fun emptyUnitRequests() = ShadowLog.getLogsForTag("Ads").count { it.msg == "Ad request for ad unit ''" }

    /** A zendavia.properties value of this process (its JAProperties). */
    private fun setting(key: String, value: String) =
        (JAProperties::class.java.getDeclaredField("properties").apply { isAccessible = true }
            .get(JAProperties.getInstance(app)) as Properties).setProperty(key, value)

    private fun launchSplash(): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java).setup().get().also {
            waitFor { ZendaViaSDK.adsHasBeenInitialized }
        }

    private fun openAdActivity(from: HomeActivity): AdActivity {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(AdActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
    }

    private fun provider() = AdManager::class.java.getDeclaredField("adProvider")
        .apply { isAccessible = true }.get(AdManager) as AdMobAdProvider

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())


    private fun awaitLog(tag: String, vararg parts: String) =
        waitFor { ShadowLog.getLogsForTag(tag).any { item -> parts.all { item.msg.contains(it) } } }


    /** Runs the main looper one task at a time, so states between tasks can be seen. */
    private fun stepUntil(condition: () -> Boolean, onStep: () -> Unit = {}) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            onStep()
        }
    }
}
