/*
 * Wraps the AppLovin MAX SDK as one bidder network: it loads interstitial, rewarded, banner and
 * native ads, reports each loaded ad's revenue to a BidCallback, and stores the loaded object per
 * placement in adStateStorage. The show methods later read that stored instance back, attach
 * listeners that forward to callbacks from lastAdCallback, show the ad and then clear the
 * placement. Banner and native ads are not shown here; they are wrapped in DisplayAd with a
 * destroy hook. Every revenue event goes to jedyAdAnalytics as an impression, and clicks on
 * display ads are logged before the placement's display callback hears of them. For each
 * placement, a load comes before a show, and initializeAds is expected to run first.
 */
package com.zendavia.sdk.features.ads.applovin

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.zendavia.sdk.features.ads.analytics.JedyAdAnalytics
import com.zendavia.sdk.features.ads.bidding.AdType
import com.zendavia.sdk.features.ads.bidding.convertRevenueToBid
import com.zendavia.sdk.features.ads.bidding.BaseBidderAdsManager
import com.zendavia.sdk.features.ads.bidding.BidCallback
import com.zendavia.sdk.features.ads.bidding.binding.AdLifecycleEvents
import com.zendavia.sdk.features.ads.bidding.binding.DisplayAd
import com.zendavia.sdk.features.ads.bidding.binding.LastAdCallback
import com.zendavia.sdk.features.ads.bidding.network.AdNetwork
import com.zendavia.sdk.features.shared.context.applicationContext
import com.zendavia.sdk.features.ui.xml.templates.MaxNativeAdTemplateView

import kotlin.jvm.internal.Ref

import timber.log.Timber

/**
 * The constructor is private, so getInstance is the only way to get a manager, and it always uses
 * the default key, analytics and callback store.
 */
class AppLovinAdsManager private constructor(
    private val sdkKey: String = "YOUR_APPLOVIN_SDK_KEY",
    private val jedyAdAnalytics: JedyAdAnalytics = JedyAdAnalytics.create(),
    private val lastAdCallback: LastAdCallback = LastAdCallback.create(),
) : BaseBidderAdsManager<MaxInterstitialAd, MaxRewardedAd>() {

    override val network = AdNetwork.APPLOVIN

    /**
     * Runs the base setup first, then starts the SDK. The two atomic flags change only inside the
     * SDK's completion callback, so the manager counts as initialized when the SDK reports back,
     * not when this method returns.
     */
    override fun initializeAds(context: Context) {
        super.initializeAds(context)


        val initConfig = AppLovinSdkInitializationConfiguration
            .builder(sdkKey)
            .setMediationProvider("max")
            .build()

        // Initialize AppLovin SDK
        AppLovinSdk.getInstance(context)
            .initialize(initConfig) { sdkConfig ->
                Timber.d("AppLovin SDK initialized successfully")

                // Initialized is set before the in-progress flag is cleared, so a reader never
                // sees both flags false after this point.
                atomicInitialization.set(true)
                atomicIsInitializing.set(false)
            }
    }

    override fun setHasConsent() {
        // Consent is only ever granted here; nothing in this class sets it back to false.
        AppLovinPrivacySettings.setHasUserConsent(true)
    }

    override fun loadInterstitialAd(
        context: Context,
        adType: AdType.Fullscreen.Interstitial,
        placement: String,
        bidCallback: BidCallback
    ) {
        // Each load creates a new interstitial object, so two placements keep separate instances
        // in storage even when they share an ad unit id.
        val interstitialAd = MaxInterstitialAd(adType.adUnitId)
        interstitialAd.setListener( object : AbstractMaxAdListener() {
            // The instance is stored before the bid is reported, so if the bidder picks this
            // network at once, showInterstitialAd already finds the ad for the placement.
            override fun onAdLoaded(ad: MaxAd) {
                Timber.d("Interstitial ad loaded")

                adStateStorage.setInterstitialAdState(
                    placement = placement,
                    instance = interstitialAd,
                    priceFloor = 0.0
                )

                // The bid this network offers is the loaded ad's revenue as MAX reports it.
                bidCallback.onAdLoaded(
                    ad.revenue
                )
            }

            // A failure only reaches the bid callback with the error message; nothing is stored
            // for the placement.
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                Timber.d("Failed to load interstitial ad: ${error.message}")

                bidCallback.onAdFailedToLoad(error.message)
            }
        })
        // The listener is set before loadAd, so the load result cannot be missed.
        interstitialAd.loadAd()
    }

    override fun showInterstitialAd(
        activity: Activity,
        adType: AdType.Fullscreen.Interstitial,
        placement: String,
    ) {
        val adState = adStateStorage.getInterstitialAdState(placement)
        // A missing stored instance ends the call at once, and no callback is told.
        val ad = adState.instance as MaxInterstitialAd? ?: return
        // The callback is looked up at show time, so it is whichever one was last registered for
        // this placement.
        val standardFullscreenCallback = lastAdCallback.getStandardFullscreenCallback(placement)

        val interstitialListener = InterstitialAdListener(standardFullscreenCallback, this)

        // Log an impression with its revenue
        ad.setRevenueListener { ad ->
            jedyAdAnalytics.logAdImpression(
                network = network.analyticsName,
                placement = ad.networkName,
                adUnit = ad.adUnitId,
                adFormat = adType.format,
                currencyCode = USD_CURRENCY_CODE,
                adValue = ad.revenue,
                adValuePerUsd = convertRevenueToBid(ad.revenue)
            )
        }
        // Listeners are attached just before the show, so display, click and hide events go to
        // this show's callback rather than to one from an earlier show.
        ad.setListener(interstitialListener)

        // Show the ad if ready
        if (ad.isReady) {
            // The placement is cleared right after showAd, so a second show call returns early
            // instead of showing the same ad twice. A not-ready ad keeps its state, and the
            // callback gets a failure.
            ad.showAd(activity)

            // Clear the state after showing the ad
            adStateStorage.clearAdState(adType.name, placement)
        } else standardFullscreenCallback.onAdFailed("Interstitial ad not ready")
    }

    override fun loadRewardedAd(
        context: Context,
        adType: AdType.Fullscreen.Rewarded,
        placement: String,
        bidCallback: BidCallback
    ) {
        // MaxRewardedAd.getInstance hands out one shared object per ad unit id, so placements on
        // the same unit store the same object, and the listener set here replaces any earlier one.
        val rewardedAd = MaxRewardedAd.getInstance(adType.adUnitId)

        rewardedAd.setListener(object : AbstractMaxRewardedAdListener() {
            override fun onAdLoaded(ad: MaxAd) {
                Timber.d("Rewarded ad loaded successfully")

                adStateStorage.setRewardedAdState(
                    placement = placement,
                    instance = rewardedAd,
                    priceFloor = 0.0
                )

                bidCallback.onAdLoaded(
                    ad.revenue
                )
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                Timber.e("Failed to load rewarded ad: ${error.message}")

                bidCallback.onAdFailedToLoad(error.message)
            }
        })

        rewardedAd.loadAd()
    }

    override fun showRewardedAd(
        activity: Activity,
        adType: AdType.Fullscreen.Rewarded,
        placement: String
    ) {
        val adState = adStateStorage.getRewardedAdState(placement)
        val ad = adState.instance as MaxRewardedAd? ?: return
        val rewardedCallback = lastAdCallback.getRewardedCallback(placement)

        // A mutable flag, false at the start, handed to RewardedAdListener so the listener and
        // this show share one reward state.
        val earnedReward = Ref.BooleanRef()

        val rewardedAdListener = RewardedAdListener(rewardedCallback, earnedReward, this)

        // Log an impression with its revenue
        ad.setRevenueListener { ad ->
            jedyAdAnalytics.logAdImpression(
                network = network.analyticsName,
                placement = ad.networkName,
                adUnit = ad.adUnitId,
                adFormat = adType.format,
                currencyCode = USD_CURRENCY_CODE,
                adValue = ad.revenue,
                adValuePerUsd = convertRevenueToBid(ad.revenue)
            )
        }
        // As with interstitials, the listener is attached right before the show, so events reach
        // this show's rewarded callback.
        ad.setListener(rewardedAdListener)

        // Show the ad if ready
        if (ad.isReady) {
            // Clearing after showAd keeps one stored rewarded ad from being shown twice; a
            // not-ready ad keeps its state and reports a failure.
            ad.showAd(activity)

            // Clear the state after showing the ad
            adStateStorage.clearAdState(adType.name, placement)
        } else rewardedCallback.onAdFailed("Rewarded ad not ready")
    }

    override fun loadBannerAd(
        adType: AdType.Display.Banner,
        placement: String,
        size: AdType.Display.Banner.Size,
        bidCallback: BidCallback
    ) {
        // Map the banner size to a MAX ad format
        val format = when (size) {
            // The when has no else branch, so adding a new Size value will not compile until it is
            // mapped here.
            AdType.Display.Banner.Size.SMALL -> MaxAdFormat.BANNER   // 320x50
            AdType.Display.Banner.Size.LARGE -> MaxAdFormat.LEADER   // 728x90
            AdType.Display.Banner.Size.MREC -> MaxAdFormat.MREC      // 300x250
        }

        // Create the banner view
        val adView = MaxAdView(adType.adUnitId, format)

        // Disable auto refresh and automatic retries
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        // With these parameters and stopAutoRefresh, the view does not refresh or retry on its own
        // after this load.
        adView.setExtraParameter("disable_auto_retries", "true")
        // The height below is the format's dp height times screen density: a BANNER of 50dp on a
        // 2.0 density screen gives 100px, and an MREC of 250dp on 3.0 gives 750px. The width fills
        // the parent.
        adView.stopAutoRefresh()

        // Calculate banner height in pixels
        val heightPx = (format.size.height * adView.resources.displayMetrics.density).toInt()

        // set it to the layout
        adView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightPx,
        )

        // Set the listener
        adView.setListener(object : AbstractMaxAdViewListener() {
            override fun onAdLoaded(ad: MaxAd) {
                Timber.d("Banner ad loaded successfully")

                // Any display state already stored for this placement is cleared before the new
                // banner is stored.
                adStateStorage.clearAdState(adType.name, placement)

                // The DisplayAd carries the view and a destroy hook; nothing here adds the view to
                // a layout.
                val displayAd = DisplayAd(
                    view = adView,
                    adLifecycleEvents = object : AdLifecycleEvents {
                        override fun destroyAd() {
                            // The base hook runs first, then the MAX view is freed.
                            super.destroyAd()
                            adView.destroy()
                        }
                    }
                )

                adStateStorage.setDisplayAdState(
                    placement = placement,
                    instance = displayAd,
                    priceFloor = 0.0
                )

                // As with fullscreen ads, the bid is the loaded banner's revenue.
                bidCallback.onAdLoaded(
                    ad.revenue
                )
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                Timber.d("Failed to load banner ad: ${error.message}")

                // A failure stores nothing and only passes the message on.
                bidCallback.onAdFailedToLoad(error.message)
            }

            override fun onAdClicked(ad: MaxAd) {
                Timber.d("Banner ad clicked")

                // The display callback is fetched when the click happens, so it is the one last
                // set for the placement. The click is logged before onAdOpened runs.
                lastAdCallback.getDisplayCallback(placement).apply {
                    jedyAdAnalytics.logAdClick(
                        network = network.analyticsName,
                        placement = ad.networkName,
                        adUnit = ad.adUnitId,
                        adValuePerUsd = convertRevenueToBid(ad.revenue)
                    )

                    onAdOpened()
                }
            }

            // A display failure is only logged; no callback or storage change follows.
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                Timber.d("Banner ad display failed")
            }
        })

        // Log an impression with its revenue
        adView.setRevenueListener { ad ->
            jedyAdAnalytics.logAdImpression(
                network = network.analyticsName,
                placement = ad.networkName,
                adUnit = ad.adUnitId,
                adFormat = adType.format,
                currencyCode = USD_CURRENCY_CODE,
                adValue = ad.revenue,
                adValuePerUsd = convertRevenueToBid(ad.revenue)
            )
        }

        // Load the ad
        adView.loadAd()
    }

    override fun loadNativeAd(
        adType: AdType.Display.Native,
        placement: String,
        layoutResourceId: Int,
        bidCallback: BidCallback
    ) {
        // Create native ad loader
        val nativeAdLoader = MaxNativeAdLoader(adType.adUnitId)

        // The native flow follows the banner's: clear the placement, wrap the ad, store it, then
        // report the bid.
        nativeAdLoader.setNativeAdListener(object: MaxNativeAdListener() {
            override fun onNativeAdLoaded(
                nativeAdView: MaxNativeAdView?,
                ad: MaxAd
            ) {
                Timber.d("Native ad loaded successfully")

                adStateStorage.clearAdState(adType.name, placement)
                val adLifecycleEvents = object : AdLifecycleEvents {
                    override fun destroyAd() {
                        super.destroyAd()
                        // Destroying the hook destroys the loader that owns the native ad, so the
                        // template should not be used after this runs.
                        nativeAdLoader.destroy()
                    }
                }

                // The template is built with the application context rather than an Activity. It
                // gets the caller's layout resource, the loaded ad and the loader.
                val template = MaxNativeAdTemplateView(
                    context = applicationContext,
                    layoutResourceId = layoutResourceId,
                    nativeAd = ad,
                    maxNativeAdLoader = nativeAdLoader
                )

                val displayAd = DisplayAd(
                    view = template,
                    adLifecycleEvents = adLifecycleEvents
                )

                adStateStorage.setDisplayAdState(
                    placement = placement,
                    instance = displayAd,
                    priceFloor = 0.0
                )

                // The bid is the native ad's revenue, reported only after the DisplayAd is stored.
                bidCallback.onAdLoaded(
                    ad.revenue
                )
            }

            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                Timber.e("Failed to load AppLovin native ad: ${error.message}")

                // A failure stores nothing for the placement.
                bidCallback.onAdFailedToLoad(error.message)
            }

            override fun onNativeAdClicked(ad: MaxAd) {
                Timber.d("Native ad clicked")

                // As with banners, the click is logged first, then the placement's current display
                // callback gets onAdOpened.
                lastAdCallback.getDisplayCallback(placement).apply {
                    jedyAdAnalytics.logAdClick(
                        network = network.analyticsName,
                        placement = ad.networkName,
                        adUnit = ad.adUnitId,
                        adValuePerUsd = convertRevenueToBid(ad.revenue)
                    )

                    onAdOpened()
                }
            }
        })

        // Log an impression with its revenue
        nativeAdLoader.setRevenueListener { ad ->
            jedyAdAnalytics.logAdImpression(
                network = network.analyticsName,
                placement = ad.networkName,
                adUnit = ad.adUnitId,
                adFormat = adType.format,
                currencyCode = USD_CURRENCY_CODE,
                adValue = ad.revenue,
                adValuePerUsd = convertRevenueToBid(ad.revenue)
            )
        }

        // Both listeners are set before loadAd, so neither the load result nor revenue events are
        // missed.
        nativeAdLoader.loadAd()
    }

    override fun openAdInspector(
        context: Context,
        onInspectorError: (Int) -> Unit
    ) {
        Timber.d("AppLovin does not have an ad inspector, consider using test devices in AppLovin dashboard")
        // Always reports failure at once with -1 and opens nothing.
        onInspectorError(-1)
    }

    companion object {
        /**
         * Volatile makes a write by one thread visible to threads that read instance outside the
         * lock.
         */
        @Volatile
        private var instance: AppLovinAdsManager? = null

        fun getInstance(): AppLovinAdsManager {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two managers.
                instance ?: AppLovinAdsManager().also { instance = it }
            }
        }

        /**
         * Every impression is logged in this currency, whatever the ad reports.
         */
        private const val USD_CURRENCY_CODE = "USD"
    }
}
