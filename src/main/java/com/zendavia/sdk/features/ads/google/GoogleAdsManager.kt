/*
 * Connects the Google Mobile Ads SDK to the post-bidder ad manager: subclasses supply only the ad
 * request for a given price floor, and this class loads, stores, shows and tracks interstitial,
 * rewarded, banner and native ads. Each suspending load method wraps one SDK load callback and
 * resumes with true or false. Fullscreen ads are saved in the inherited adStateStorage under their
 * placement with their price floor, and the matching show method reads them back later. Banner and
 * native ads are wrapped in a DisplayAd, stored, and handed at once to the placement's bind
 * callback. Every format reports clicks and paid impressions to JedyAdAnalytics and forwards
 * user-facing events to the callbacks obtained from LastAdCallback.
 */
package com.zendavia.sdk.features.ads.google

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.zendavia.sdk.features.ads.analytics.JedyAdAnalytics
import com.zendavia.sdk.features.ads.bidding.AdType
import com.zendavia.sdk.features.ads.bidding.BasePostBidderAdsManager
import com.zendavia.sdk.features.ads.bidding.binding.AdLifecycleEvents
import com.zendavia.sdk.features.ads.bidding.binding.DisplayAd
import com.zendavia.sdk.features.ads.bidding.binding.LastAdCallback
import com.zendavia.sdk.features.ads.bidding.convertMicrosToCurrency
import com.zendavia.sdk.features.shared.context.applicationContext
import com.zendavia.sdk.features.ui.xml.templates.GoogleNativeAdTemplateView
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Both collaborators default to instances from their own create() factories, so production code
 * can omit them while tests can pass substitutes.
 */
internal abstract class GoogleAdsManager(
    private val lastAdCallback: LastAdCallback = LastAdCallback.create(),
    private val jedyAdAnalytics: JedyAdAnalytics = JedyAdAnalytics.create(),
): BasePostBidderAdsManager<InterstitialAd, RewardedAd>() {
    /**
     * The consent signal is ignored here; nothing in this class reads consent when building
     * requests.
     */
    override fun setHasConsent() {}

    /**
     * The base initialization runs first, then the request configuration is set, and only then is
     * the SDK started, so the configuration is already in place before initialization begins.
     */
    override fun initializeAds(context: Context) {
        super.initializeAds(context)

        // Starting from the current configuration's builder keeps every setting that was already
        // applied and changes only the two tags.
        val configuration = MobileAds
            .getRequestConfiguration()
            .toBuilder()
            .setTagForChildDirectedTreatment(0)
            .setTagForUnderAgeOfConsent(0)
            .build()

        MobileAds.setRequestConfiguration(configuration)

        // Initialization finishes asynchronously, so the inherited flags change only inside this
        // completion lambda: the manager reports itself initialized and no longer initializing
        // once the SDK calls back, not when this method returns.
        MobileAds.initialize(context) {
            Timber.d("Mobile ads initialized successfully")
            atomicInitialization.set(true)
            atomicIsInitializing.set(false)
        }
    }

    /**
     * Shows the interstitial previously stored for this placement by loadInterstitialAd; with
     * nothing stored, the method returns silently and no callback fires.
     */
    override fun showInterstitialAd(
        activity: Activity,
        adType: AdType.Fullscreen.Interstitial,
        placement: String
    ) {
        val adState = adStateStorage.getInterstitialAdState(placement)
        val interstitialAd = adState.instance as InterstitialAd? ?: return
        // The callback is looked up once at show time, so all events of this showing go to the
        // same callback object.
        val callback = lastAdCallback.getStandardFullscreenCallback(placement)
        // The name of the mediation source that served the ad, or an empty string when the SDK
        // reports none; it is computed once and captured by the listeners below.
        val adInternalNetwork = interstitialAd.responseInfo.loadedAdapterResponseInfo?.adSourceName.orEmpty()

        // The content callback is attached before show() so that no display, failure or click
        // event is missed.
        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                Timber.d("Interstitial ad clicked")
                jedyAdAnalytics.logAdClick(
                    adNetwork = this@GoogleAdsManager.network.analyticsName,
                    adInternalNetwork = adInternalNetwork,
                    adUnitId = interstitialAd.adUnitId,
                    priceFloor = adState.priceFloor
                )
                callback.onAdClick()
            }


            override fun onAdDismissedFullScreenContent() {
                Timber.d("Interstitial ad dismissed")
                // Call onAdClosed callback when ad is closed
                callback.onAdClosed()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Timber.e("Failed to show interstitial ad: ${error.message}")
                callback.onAdFailed(error.message)
            }

            // The stored state is cleared as soon as the ad appears, not on dismissal, which frees
            // the placement for a new load while this ad is still on screen.
            override fun onAdShowedFullScreenContent() {
                Timber.d("Interstitial ad showed successfully")
                adStateStorage.clearAdState(
                    adTypeName = adType.name,
                    placement = placement,
                )
            }
        }

        // Every paid event logs one impression with the revenue converted from micros and the
        // price floor captured from the stored state at show time.
        interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
            jedyAdAnalytics.logAdImpression(
                adNetwork = this@GoogleAdsManager.network.analyticsName,
                adInternalNetwork = adInternalNetwork,
                adUnitId = interstitialAd.adUnitId,
                adFormat = adType.format,
                currencyCode = adValue.currencyCode,
                value = convertMicrosToCurrency(adValue.valueMicros),
                priceFloor = adState.priceFloor
            )
        }

        interstitialAd.show(activity)
    }

    /**
     * Same flow as showInterstitialAd, but the close callback also reports whether a reward was
     * earned.
     */
    override fun showRewardedAd(
        activity: Activity,
        adType: AdType.Fullscreen.Rewarded,
        placement: String
    ) {
        val adState = adStateStorage.getRewardedAdState(placement)
        val rewardedAd = adState.instance as RewardedAd? ?: return
        val callback = lastAdCallback.getRewardedCallback(placement)
        // Set by the reward lambda and read on dismissal; if the user closes the ad before earning
        // the reward, onAdClosed receives false.
        var isAwardGiven = false
        val adInternalNetwork = rewardedAd.responseInfo.loadedAdapterResponseInfo?.adSourceName.orEmpty()

        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                Timber.d("Rewarded ad clicked")
                jedyAdAnalytics.logAdClick(
                    adNetwork = this@GoogleAdsManager.network.analyticsName,
                    adInternalNetwork = adInternalNetwork,
                    adUnitId = rewardedAd.adUnitId,
                    priceFloor = adState.priceFloor
                )
                callback.onAdClick()
            }

            override fun onAdDismissedFullScreenContent() {
                Timber.d("Rewarded ad dismissed")
                // Call onAdClosed callback when ad is closed
                callback.onAdClosed(isAwardGiven)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Timber.e("Failed to show rewarded ad: ${error.message}")
                callback.onAdFailed(error.message)
            }

            override fun onAdShowedFullScreenContent() {
                Timber.d("Rewarded ad showed successfully")
                adStateStorage.clearAdState(
                    adTypeName = adType.name,
                    placement = placement,
                )
            }
        }

        // The reward lambda sets the flag before calling onRewarded, so a dismissal that follows
        // already sees true.
        rewardedAd.show(activity) { rewardItem ->
            Timber.d("User rewarded with ${rewardItem.amount} items")
            isAwardGiven = true
            callback.onRewarded()
        }

        rewardedAd.onPaidEventListener = OnPaidEventListener { adValue ->
            jedyAdAnalytics.logAdImpression(
                adNetwork = this@GoogleAdsManager.network.analyticsName,
                adInternalNetwork = adInternalNetwork,
                adUnitId = rewardedAd.adUnitId,
                adFormat = adType.format,
                currencyCode = adValue.currencyCode,
                value = convertMicrosToCurrency(adValue.valueMicros),
                priceFloor = adState.priceFloor
            )
        }
    }

    /**
     * Suspends until the AdView's listener reports either a load or a failure, and then resumes
     * with true or false.
     */
    override suspend fun loadBannerAd(
        context: Context,
        adType: AdType.Display.Banner,
        placement: String,
        size: AdType.Display.Banner.Size,
        containerWidth: Int,
        priceFloor: Double
    ): Boolean = suspendCancellableCoroutine { continuation ->
        val adSize = when (size) {
            AdType.Display.Banner.Size.SMALL -> {
                // The container width arrives in pixels, and adaptive banners take dp; for
                // example, 1080 px at density 3.0 gives 360 dp, and 1000 px at density 2.625 gives
                // 380.95, which is truncated to 380.
                val widthInDp = (containerWidth / context.resources.displayMetrics.density).toInt()
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthInDp)
            }
            // The LARGE and MREC sizes are fixed SDK sizes and ignore containerWidth.
            AdType.Display.Banner.Size.LARGE -> AdSize.LARGE_BANNER
            AdType.Display.Banner.Size.MREC -> AdSize.MEDIUM_RECTANGLE
        }

        val request = adRequest(priceFloor = priceFloor)

        // The view is created with the application context rather than the context parameter,
        // which is used only to compute the adaptive size.
        val view = AdView(applicationContext).apply {
            adUnitId = adType.adUnitId
            setAdSize(adSize)

            adListener = object : AdListener() {

                override fun onAdLoaded() {
                    Timber.d("Banner ad loaded successfully")

                    // Any previous state for this placement is cleared before the new banner is
                    // stored under it.
                    adStateStorage.clearAdState(
                        adTypeName = adType.name,
                        placement = placement,
                    )

                    // Each lifecycle hook runs the interface's default behaviour first and then
                    // forwards to the same AdView, so the holder of the DisplayAd controls the
                    // view's resume, pause and destroy.
                    val adLifecycleEvents = object : AdLifecycleEvents {
                        override fun resumeAd() {
                            super.resumeAd()
                            this@apply.resume()
                        }

                        override fun pauseAd() {
                            super.pauseAd()
                            this@apply.pause()
                        }

                        override fun destroyAd() {
                            super.destroyAd()
                            this@apply.destroy()
                        }
                    }

                    val ad = DisplayAd(
                        view = this@apply,
                        adLifecycleEvents = adLifecycleEvents
                    )

                    // The ad is stored before it is bound, so the placement state already holds
                    // this banner when the bind callback receives it.
                    val callback = lastAdCallback.getBindAdCallback(placement)

                    adStateStorage.setDisplayAdState(
                        placement = placement,
                        ad = ad,
                        priceFloor = priceFloor
                    )
                    callback.bindAd(ad = ad)

                    // The continuation is resumed only after storing and binding, so a caller that
                    // sees true can rely on both having happened. A later auto-refresh load finds
                    // it already resumed and leaves it alone.
                    if (continuation.isActive) continuation.resume(true)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.e("Failed to load banner ad: ${error.message}")
                    if (continuation.isActive) continuation.resume(false)
                }

                override fun onAdClicked() {
                    // responseInfo is nullable on the view, so the source name falls back to an
                    // empty string.
                    val adInternalNetwork = responseInfo?.loadedAdapterResponseInfo?.adSourceName.orEmpty()
                    jedyAdAnalytics.logAdClick(
                        adNetwork = this@GoogleAdsManager.network.analyticsName,
                        adInternalNetwork = adInternalNetwork,
                        adUnitId = adUnitId,
                        priceFloor = priceFloor
                    )
                }

                // The display callback is looked up on each open event rather than captured, so it
                // reflects the callback registered at that moment.
                override fun onAdOpened() {
                    lastAdCallback.getDisplayCallback(placement = placement).onAdOpened()
                }

            }
        }

        // The paid-event listener is registered before loadAd, so impressions from the first load
        // are logged too.
        view.setOnPaidEventListener(object : OnPaidEventListener {
            override fun onPaidEvent(adValue: AdValue) {
                jedyAdAnalytics.logAdImpression(
                    adNetwork = this@GoogleAdsManager.network.analyticsName,
                    adInternalNetwork = view.responseInfo?.loadedAdapterResponseInfo?.adSourceName.orEmpty(),
                    adUnitId = view.adUnitId,
                    adFormat = adType.format,
                    currencyCode = adValue.currencyCode,
                    value = convertMicrosToCurrency(adValue.valueMicros),
                    priceFloor = priceFloor
                )
            }
        })

        view.loadAd(request)
    }

    /**
     * Loads one native ad and suspends until the ad arrives or the listener reports a failure.
     */
    override suspend fun loadNativeAd(
        adType: AdType.Display.Native,
        placement: String,
        layoutResourceId: Int,
        priceFloor: Double,
    ): Boolean = suspendCoroutine { continuation ->
        val request = adRequest(priceFloor = priceFloor)

        // This is captured by the paid-event and click listeners below, which report it as the
        // ad's internal network.
        var adInternalNetwork: String = ""

        val loader = AdLoader.Builder(
            applicationContext,
            adType.adUnitId
        )
            .forNativeAd { nativeAd ->
                Timber.d("Native ad loaded successfully")
                adInternalNetwork = nativeAd.responseInfo?.loadedAdapterResponseInfo?.adSourceName.orEmpty()
                adStateStorage.clearAdState(
                    adTypeName = adType.name,
                    placement = placement,
                )

                // The template view is built from the loaded native ad and the caller's layout
                // resource.
                val view = GoogleNativeAdTemplateView(
                    context = applicationContext,
                    layoutResourceId = layoutResourceId,
                    nativeAd = nativeAd
                )

                // Only destroy is forwarded to the native ad; resume and pause keep the
                // interface's default behaviour.
                val adLifecycleEvents = object : AdLifecycleEvents {
                    override fun destroyAd() {
                        super.destroyAd()
                        nativeAd.destroy()
                    }
                }

                val ad = DisplayAd(
                    view = view,
                    adLifecycleEvents = adLifecycleEvents
                )

                val callback = lastAdCallback.getBindAdCallback(placement)

                // Impressions for native ads are logged with the configured ad unit id, because a
                // native ad does not carry its own unit id here.
                nativeAd.setOnPaidEventListener(object : OnPaidEventListener {
                    override fun onPaidEvent(adValue: AdValue) {
                        jedyAdAnalytics.logAdImpression(
                            adNetwork = this@GoogleAdsManager.network.analyticsName,
                            adInternalNetwork = adInternalNetwork,
                            adUnitId = adType.adUnitId,
                            adFormat = adType.format,
                            currencyCode = adValue.currencyCode,
                            value = convertMicrosToCurrency(adValue.valueMicros),
                            priceFloor = priceFloor
                        )
                    }
                })

                adStateStorage.setDisplayAdState(
                    placement = placement,
                    ad = ad,
                    priceFloor = priceFloor
                )
                callback.bindAd(ad = ad)

                continuation.resume(true)
            }
            .withAdListener(
                object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        Timber.e("Failed to load native ad: ${error.message}")
                        continuation.resume(false)
                    }

                    override fun onAdClicked() {
                        jedyAdAnalytics.logAdClick(
                            adNetwork = this@GoogleAdsManager.network.analyticsName,
                            adInternalNetwork = adInternalNetwork,
                            adUnitId = adType.adUnitId,
                            priceFloor = priceFloor
                        )
                    }

                    override fun onAdOpened() {
                        lastAdCallback.getDisplayCallback(placement = placement).onAdOpened()
                    }
                }
            ).build()

        loader.loadAd(request)
    }

    /**
     * Opens the SDK's ad inspector; when the SDK gives a null error, -1 is passed instead, so the
     * callback never receives null.
     */
    override fun openAdInspector(
        context: Context,
        onInspectorError: (errorCode: Int?) -> Unit
    ) {
        MobileAds.openAdInspector(context) { error ->
            onInspectorError(error?.code ?: -1)
        }
    }

    /**
     * Constructs and returns an [AdRequest] for loading ads.
     *
     * @param priceFloor The minimum price floor for the ad.
     * @return An [AdRequest] configured with the necessary settings.
     */
    abstract fun adRequest(priceFloor: Double): AdRequest

    /**
     * On success, the ad and its price floor are stored under the placement, where
     * showInterstitialAd picks them up; on failure, nothing is stored.
     */
    override suspend fun loadInterstitialAd(
        context: Context,
        adType: AdType.Fullscreen.Interstitial,
        placement: String,
        priceFloor: Double
    ): Boolean = suspendCoroutine { continuation ->
        val request = adRequest(priceFloor = priceFloor)

        InterstitialAd.load(
            context,
            adType.adUnitId,
            request,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Timber.d("Interstitial ad loaded successfully")
                    adStateStorage.setInterstitialAdState(placement, interstitialAd, priceFloor)
                    continuation.resume(true)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.e("Failed to load interstitial ad: ${error.message}")
                    continuation.resume(false)
                }
            }
        )
    }

    /**
     * Mirrors loadInterstitialAd, storing the rewarded ad under the placement for showRewardedAd.
     */
    override suspend fun loadRewardedAd(
        context: Context,
        adType: AdType.Fullscreen.Rewarded,
        placement: String,
        priceFloor: Double
    ): Boolean = suspendCoroutine { continuation ->
        val request = adRequest(priceFloor = priceFloor)

        RewardedAd.load(
            context,
            adType.adUnitId,
            request,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Timber.d("Rewarded ad loaded successfully")
                    adStateStorage.setRewardedAdState(placement, rewardedAd, priceFloor)
                    continuation.resume(true)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.e("Failed to load rewarded ad: ${error.message}")
                    continuation.resume(false)
                }
            }
        )
    }
}
