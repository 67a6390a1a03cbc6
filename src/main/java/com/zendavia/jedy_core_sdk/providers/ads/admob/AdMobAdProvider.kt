/*
 * Serves AdMob ads: it gathers user consent through the User Messaging Platform, starts Mobile Ads
 * once, and then loads interstitial and native ads. Every loader first suspends in
 * waitForAdmobInitialization. That call only returns after requestPrivacyConsent has led to
 * startAdLoading publishing the init status, so requestPrivacyConsent has to run before any ad can
 * load. Interstitial and exit-dialog native ads are shared state held in _interstitialAd and
 * _nativeAd as Result values, and they are preloaded on each process ON_START. Banner and inline
 * native views are loaded per request and tied to the caller's lifecycle for pause, resume and
 * destroy.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.ExitDialogMode
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.ads.AdProviderType
import com.zendavia.jedy_core_sdk.providers.ads.BaseAdProvider
import com.zendavia.jedy_core_sdk.providers.ads.requests.BannerRequest
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyAdSize
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyBanner
import com.zendavia.jedy_core_sdk.providers.ads.requests.JedyNative
import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager
import com.zendavia.jedy_core_sdk.providers.purchases.PurchaseState
import com.zendavia.jedy_core_sdk.utils.NetworkUtility
import com.zendavia.jedy_core_sdk.utils.clearAndAddView
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.vungle.ads.VunglePrivacySettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.take
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.threeten.bp.LocalDateTime

internal class AdMobAdProvider(
    application: Application,
    dataSourceManager: DataSourceManager
) : BaseAdProvider(application, dataSourceManager), LifecycleEventObserver {

    /**
     * Class-wide scope for status sharing, logging and background writes; the SupervisorJob stops
     * one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    companion object {
        private const val TAG = "AdMobProvider"
        // A retry count of 1 means at most two native load attempts, the second one 1000 ms after
        // the first fails.
        private const val NATIVE_AD_RETRY_LOAD_COUNT = 1L
        private const val NATIVE_AD_RETRY_LOAD_DELAY = 1000L
        // Same rule for interstitials: one extra attempt, made after a 1000 ms delay.
        private const val INTERSTITIAL_RETRY_LOAD_COUNT = 1L
        private const val INTERSTITIAL_RETRY_LOAD_DELAY = 1000L
    }

    override val adProviderType: AdProviderType get() {
        return AdProviderType.ADMOB
    }

    /**
     * Runs on every process-wide foregrounding. Both loaders return early when their ad is already
     * loading or loaded, so repeated ON_START events do not stack requests.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            source.lifecycleScope.launchWhenStarted {
                loadInterstitial(source.lifecycleScope)
                loadExitDialogNativeAd(source.lifecycleScope)
            }
        }
    }

    // Used only for interstitial and native ad types
    internal val _interstitialAd = MutableStateFlow<Result<InterstitialAd>>(Result.Initial)
    /**
     * Holds the shared exit-dialog native ad; setExitDialogNativeAd reads it and
     * loadExitDialogNativeAd writes it.
     */
    internal val _nativeAd = MutableStateFlow<Result<NativeAd>>(Result.Initial)

    /**
     * Success is replaced by Success(Unit) so callers see status without the ad. Other results
     * carry no NativeAd payload and pass through with only their type relabelled. Eager sharing
     * makes the value current from construction on.
     */
    @Suppress("UNCHECKED_CAST")
    override val nativeAdStatus: StateFlow<Result<Unit>> =
        _nativeAd.map { result ->
            if (result is Result.Success) Result.Success(Unit) else result as Result<Unit>
        }.stateIn(scope, SharingStarted.Eagerly, Result.Initial)

    /**
     * Mirrors nativeAdStatus for the interstitial, hiding the InterstitialAd object from
     * observers.
     */
    @Suppress("UNCHECKED_CAST")
    override val interstitialAdStatus: StateFlow<Result<Unit>> =
        _interstitialAd.map { result ->
            if (result is Result.Success) Result.Success(Unit) else result as Result<Unit>
        }.stateIn(scope, SharingStarted.Eagerly, Result.Initial)

    /**
     * Kept so a new load or resetInterstitialResult can cancel the job still running, leaving at
     * most one writer to _interstitialAd.
     */
    private var interstitialLoadJob: Job? = null

    /**
     * Only ExitDialogMode.BANNER triggers a preload. An Error state does not block, so a failed
     * load is tried again on the next foreground.
     */
    suspend fun loadExitDialogNativeAd(scope: LifecycleCoroutineScope) {
        if (_nativeAd.value.loading || _nativeAd.value.succeeded) return
        val exitDialogMode = dataSourceManager.getExitDialogMode()
        if (exitDialogMode == ExitDialogMode.BANNER) {
            // Cancels an earlier load job so two collectors never race to write _nativeAd.
            nativeAdLoadJob?.cancel()
            nativeAdLoadJob = scope.launch(Dispatchers.Default) {
                waitForAdmobInitialization()
                val adUnit = dataSourceManager.getNativeAdUnit()
                loadNativeAd(adUnit, application).collect { result ->
                    _nativeAd.value = result
                }
            }
        }
    }

    /**
     * Guard order matters: already loading or loaded, then capping, then purchase status. Each of
     * these returns before any job starts.
     */
    suspend fun loadInterstitial(scope: LifecycleCoroutineScope) {
        if (_interstitialAd.value.loading || _interstitialAd.value.succeeded) return
        val capping = dataSourceManager.getInterstitialCapping()
        // A capping value of -1 stops interstitial loading entirely.
        if (capping == -1) return

        val purchaseStatus = InAppPurchaseManager.purchaseStatus.value
        // For a purchased user the status becomes an Error instead of a load. The check avoids
        // replacing an existing Error with a new, unequal Error that would re-emit to observers.
        if (purchaseStatus is Result.Success && purchaseStatus.data == PurchaseState.PURCHASED) {
            if (_interstitialAd.value !is Result.Error) {
                _interstitialAd.value = Result.Error(IllegalStateException("Not free status"))
            }
            return
        }
        interstitialLoadJob?.cancel()
        // Inside this job, scope is the LifecycleCoroutineScope parameter, which shadows the class
        // field; the reload after dismissal also uses it.
        interstitialLoadJob = scope.launch(Dispatchers.IO) {
            waitForAdmobInitialization()
            val adUnit = dataSourceManager.getAdUnitInterstitial()
            // A single-emission flow, so retry can run requestInterstitialAd again. With count 1:
            // fail, wait 1000 ms, try again, and if that fails too, catch publishes Error.
            flow {
                emit(requestInterstitialAd(application, adUnit))
            }
                .retry(INTERSTITIAL_RETRY_LOAD_COUNT) {
                    delay(INTERSTITIAL_RETRY_LOAD_DELAY)
                    true
                }
                .onStart {
                    // Loading is published before the first attempt and is not re-emitted between
                    // retries.
                    _interstitialAd.value = Result.Loading
                }
                .catch {
                    _interstitialAd.value = Result.Error(it)
                }
                .collect { interstitialAd ->
                    InterstitialPaidEventSetter(interstitialAd, this@AdMobAdProvider, adUnit).invoke(this)
                    // Reload the interstitial once the shown one is closed
                    interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // The close event goes out first, then the state is reset so the
                            // loaded/loading guard lets the new load through.
                            onInterstitialAdClose()
                            resetInterstitialResult()
                            scope.launch { loadInterstitial(scope) }
                        }
                    }
                    _interstitialAd.value = Result.Success(interstitialAd)
                }
        }
    }

    /**
     * replay = 1 keeps the init status, so waiters arriving after initialization resume at once
     * instead of suspending forever.
     */
    private val adMobInitStateFlow = MutableSharedFlow<InitializationStatus>(replay = 1)

    /*
     * Inits AdMob
     * */
    private suspend fun initAdMob(): InitializationStatus = suspendCoroutine { continuation ->
        MobileAds.initialize(application) { initializationStatus ->
            continuation.resume(initializationStatus)
        }
    }

    override fun requestPrivacyConsent(
        activity: AppCompatActivity,
        consentRequestedCallback: () -> Unit
    ) {
        // Clears the start guard so this consent pass may start ads again through
        // requestAdsAfterConsent.
        isAdsInitCalled = false

        val params = ConsentRequestParameters
            .Builder()

        // In debug mode the geography is forced to EEA, so the consent form path is exercised on
        // any device.
        if (ZendaViaSDK.isDebugMode) {
            val debugSettings = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .addTestDeviceHashedId("INSERT_YOUR_HASH_FROM_LOGS_HERE")
                .build()

            params.setConsentDebugSettings(debugSettings)
        }

        val paramsBuilt = params.build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)

        // In debug mode stored consent is wiped, so each run asks again.
        if (ZendaViaSDK.isDebugMode) {
            consentInformation.reset()
        }

        // On success the form is shown only if UMP requires it, then the code proceeds. On failure
        // it proceeds anyway, passing the current status to partners.
        consentInformation.requestConsentInfoUpdate(
            activity,
            paramsBuilt,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    proceedAfterConsentRequest(activity, consentInformation.consentStatus, consentRequestedCallback)
                }
            },
            {
                proceedAfterConsentRequest(activity, consentInformation.consentStatus, consentRequestedCallback)
            }
        )
        // If consent from an earlier session already allows ads, loading starts now without
        // waiting for the update. The isAdsInitCalled check in requestAdsAfterConsent stops later
        // calls once a start has set it.
        if (consentInformation.canRequestAds()) {
            proceedAfterConsentRequest(activity, consentInformation.consentStatus, consentRequestedCallback)
        }
    }

    // status equals 3 if user has consent for publishing ads
    private fun sendConsentStatusToPartnerNetworks(context: Context, status: Int) {
        // Only OBTAINED counts as consent. MBridge gets 1 or 0, and do-not-track is set to the
        // opposite of consent.
        val isConsentGiven = status == ConsentInformation.ConsentStatus.OBTAINED
        val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        mBridgeSDK.setConsentStatus(context, if (isConsentGiven) 1 else 0)
        mBridgeSDK.setDoNotTrackStatus(!isConsentGiven)

        // The same boolean sets both the Vungle GDPR flag and the CCPA flag.
        VunglePrivacySettings.setGDPRStatus(isConsentGiven, "v1.0.0")
        VunglePrivacySettings.setCCPAStatus(isConsentGiven)
    }

    /**
     * Partners are told the consent status before ads start, so their adapters have it when AdMob
     * initializes.
     */
    private fun proceedAfterConsentRequest(
        activity: AppCompatActivity,
        status: Int,
        consentRequestedCallback: () -> Unit
    ) {
        sendConsentStatusToPartnerNetworks(activity, status)
        requestAdsAfterConsent(activity, consentRequestedCallback)
    }

    /**
     * Does nothing unless an interstitial is loaded. The state is not cleared here; the dismissal
     * callback clears it and reloads.
     */
    override fun showInterstitial(activity: Activity) {
        when(val value = _interstitialAd.value) {
            is Result.Success -> {
                scope.launch {
                    // The show time is saved off the main thread, while show itself runs on the
                    // caller's thread.
                    dataSourceManager.updateInterstitialLastTimeShown(LocalDateTime.now())
                }
                value.data.show(activity)
            }
            else -> {}
        }
    }

    private fun requestAdsAfterConsent(
        activity: AppCompatActivity,
        consentRequestedCallback: () -> Unit
    ) {
        if (isAdsInitCalled) {
            return
        }
        // Runs in the activity's lifecycleScope, so destroying the activity cancels the start. The
        // callback fires only after initialization has finished.
        activity.lifecycleScope.launch {
            isAdsInitCalled = true
            startAdLoading()
            consentRequestedCallback()
        }
    }

    private suspend fun startAdLoading() {
        // Inits AdMob and broadcast result
        adMobInitStateFlow.emit(initAdMob())

        // When connectivity returns, a failed interstitial goes back to Initial. This does not
        // start a load by itself; the next ON_START or loadInterstitial call does.
        NetworkUtility.registerInternetAvailabilityCallback(application) {
            if (_interstitialAd.value is Result.Error) {
                resetInterstitialResult()
            }
        }
    }

    /**
     * Cancelling first stops an in-flight load from writing a late result over the Initial value.
     */
    fun resetInterstitialResult() {
        interstitialLoadJob?.cancel()
        _interstitialAd.value = Result.Initial
    }

    override fun createAndShowBanner(lifecycleOwner: LifecycleOwner, bannerRequest: BannerRequest) {
        // Waits for the owner to reach STARTED and for AdMob to initialize, then fills the
        // request's container.
        lifecycleOwner.lifecycleScope.launchWhenStarted {
            waitForAdmobInitialization()
            val container = bannerRequest.container
            initBannerLoading(container.context, lifecycleOwner, bannerRequest, container)
        }
    }

    /**
     * A placeholder is shown while Loading, the ad view on Success, and on Error the container is
     * emptied.
     */
    suspend fun initBannerLoading(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        bannerRequest: BannerRequest,
        adViewContainer: ViewGroup
    ) {
        val adType = bannerRequest.adConfig.jedyAdType
        val adPlaceholder = getAdPlaceholder(context, adType)

        when(adType) {
            is JedyBanner -> {
                val adView = createBannerView(context, bannerRequest, adType)
                // The configured unit is used only if it is non-null and non-empty; otherwise the
                // data source's banner unit is used.
                val adUnit = if (!bannerRequest.adConfig.adUnit.isNullOrEmpty()) {
                    bannerRequest.adConfig.adUnit
                } else {
                    dataSourceManager.getAdUnitBanner()
                }
                loadBannerAd(adUnit, adView)
                    .collect { result ->
                        when (result) {
                            is Result.Loading -> adPlaceholder?.let { adViewContainer.clearAndAddView(it) }
                            is Result.Success -> {
                                adViewContainer.clearAndAddView(adView)
                                // The lifecycle hook is added only after a successful load, so a
                                // failed AdView never gets pause or resume calls.
                                setLifecycleForAdview(adView, lifecycleOwner)
                            }
                            is Result.Error -> adViewContainer.removeAllViews()
                            else -> {}
                        }
                    }
            }
            is JedyNative -> {
                val nativeAdView = createNativeAdView(bannerRequest, adType)
                // If the inflated layout root is not a TemplateView, the native branch adds
                // nothing to the container.
                if (nativeAdView is TemplateView) {
                    // Exit-dialog native views show the shared preloaded ad from _nativeAd rather
                    // than loading their own.
                    if (adType.isExitDialogAd) {
                        // For exit dialog native ad we don't need to collect events
                        setExitDialogNativeAd(lifecycleOwner, nativeAdView)
                        adViewContainer.clearAndAddView(nativeAdView)
                        return
                    }
                    // Only a null unit falls back here; an empty string is passed on as is.
                    val adUnit = bannerRequest.adConfig.adUnit ?: dataSourceManager.getNativeAdUnit()
                    loadNativeAd(adUnit, context)
                        .collect { result ->
                            when (result) {
                                is Result.Loading -> adPlaceholder?.let { adViewContainer.clearAndAddView(it) }
                                is Result.Success -> {
                                    nativeAdView.setNativeAd(result.data)
                                    adViewContainer.clearAndAddView(nativeAdView)
                                    setLifecycleForTemplateView(nativeAdView, lifecycleOwner)
                                }
                                is Result.Error -> adViewContainer.removeAllViews()
                                else -> {}
                            }
                        }
                }
            }
        }
    }

    /**
     * Inflates with no parent; the view is attached later through clearAndAddView.
     */
    private fun createNativeAdView(bannerRequest: BannerRequest, adType: JedyNative): View {
        val nativeLayoutResId = adType.nativeLayoutResId
        return LayoutInflater.from(bannerRequest.container.context)
            .inflate(nativeLayoutResId, null)
    }

    private fun setExitDialogNativeAd(lifecycleOwner: LifecycleOwner, templateView: TemplateView) {
        // Every later Success in _nativeAd is applied to the same view for as long as the owner's
        // scope lives.
        lifecycleOwner.lifecycleScope.launchWhenCreated {
            _nativeAd.collect { result ->
                if (result is Result.Success) {
                    templateView.setNativeAd(result.data)
                }
            }
        }
    }

    private suspend fun createBannerView(context: Context, bannerRequest: BannerRequest, type: JedyBanner): AdView {
        val container = bannerRequest.container
        val adView = AdView(context)
        // SMALL becomes an adaptive anchored banner sized to the container; BIG becomes a fixed
        // medium rectangle.
        val adSize = when (type.jedyBannerAdSize) {
            JedyAdSize.SMALL -> getAdmobAdaptiveAdSize(context, container)
            JedyAdSize.BIG -> AdSize.MEDIUM_RECTANGLE
        }
        adView.setAdSize(adSize)
        // The paid-event listener is attached before loadAd is called in requestBannerAd.
        BannerPaidEventSetter(adView, this).attachPaidEventListener()
        // View properties are set on the main thread, because this suspend function may be called
        // off it.
        withContext(Dispatchers.Main) {
            adView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return adView
    }

    private fun getAdmobAdaptiveAdSize(context: Context, viewContainer: ViewGroup): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        // If the ad hasn't been laid out, default to the full screen width.
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // From API R the context's own display is used, and requireNotNull throws if the context
        // has none.
        val display: Display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requireNotNull(context.display)
        } else {
            windowManager.defaultDisplay
        }
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = viewContainer.width.toFloat()

        // A container that has not been laid out reports width 0, so the full screen width in
        // pixels is used instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // Pixels are converted to dp for the size API. For example, 1080 px at density 2.75 gives
        // 392.7, truncated to 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }

    /**
     * A single load attempt with no retry: Loading, then Success(Unit) or Error.
     */
    private fun loadBannerAd(adUnit: String, adView: AdView): Flow<Result<Unit>> {
        return flow {
            requestBannerAd(adUnit, adView)
            emit(Unit)
        }
            .map<Unit, Result<Unit>> { Result.Success(it) }
            .onStart {
                emit(Result.Loading)
            }
            .catch {
                emit(Result.Error(it))
            }
    }

    /**
     * Each call replaces the view's ad unit and listener, then starts one load.
     */
    private suspend fun requestBannerAd(adUnit: String, adView: AdView) = suspendCancellableCoroutine<Unit> { continuation ->
        adView.adUnitId = adUnit
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                // The failure message is wrapped in a Throwable, so loadBannerAd's catch turns it
                // into Result.Error. A refresh after the first result reports nothing more.
                if (continuation.isActive) continuation.resumeWithException(Throwable(error.message))
            }

            override fun onAdClicked() {
                super.onAdClicked()
                trackAdClickedAnalyticsEvent(adView.adUnitId)
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // The isActive check stops a later refresh from resuming the continuation a second
                // time.
                if (continuation.isActive) continuation.resume(Unit)
            }

            override fun onAdOpened() {
                super.onAdOpened()
                // An opened ad is reported to ZendaViaSDK.ignoreNextAppStart.
                ZendaViaSDK.ignoreNextAppStart(application.applicationContext)
            }
        }
        adView.loadAd(AdRequest.Builder().build())
    }

    /*
     * Lifecycle and cleanup
     * */
    internal fun setLifecycleForAdview(adView: AdView, lifecycleOwner: LifecycleOwner) {
        // Forwards resume, pause and destroy to the AdView. A lifecycle already past those states
        // sends the matching catch-up events when the observer is added.
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                adView.resume()
            }

            override fun onPause(owner: LifecycleOwner) {
                adView.pause()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                adView.destroy()
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Suspends until the owner's scope is cancelled, which happens on destroy. The finally
        // block then removes the observer.
        lifecycleOwner.lifecycleScope.launch {
            try {
                awaitCancellation()
            } finally {
                lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            }
        }
    }

    // Lifecycle and cleanup
    internal fun setLifecycleForTemplateView(
        templateView: TemplateView,
        lifecycleOwner: LifecycleOwner
    ) {
        // Only destruction matters for the template: it releases the native ad it holds.
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                templateView.destroyNativeAd()
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Same removal pattern as setLifecycleForAdview, tied to cancellation of the owner's
        // scope.
        lifecycleOwner.lifecycleScope.launch {
            try {
                awaitCancellation()
            } finally {
                lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            }
        }
    }

    /**
     * InterstitialAd.load is called on the main thread even though loadInterstitial runs on the IO
     * dispatcher.
     */
    suspend fun requestInterstitialAd(context: Context, adUnit: String): InterstitialAd =
        withContext(Dispatchers.Main) {
            suspendCoroutine { continuation ->
                InterstitialAd.load(
                    context,
                    adUnit,
                    AdRequest.Builder().build(),
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            continuation.resume(interstitialAd)
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            continuation.resumeWithException(Throwable(error.message))
                        }
                    }
                )
            }
        }

    /**
     * Launched on the class scope so the non-suspending dismissal callback can emit into the close
     * flow.
     */
    internal fun onInterstitialAdClose() {
        scope.launch {
            _interstitialAdOnClose.emit(Unit)
        }
    }

    /**
     * Tracks the exit-dialog preload so loadExitDialogNativeAd can cancel an earlier run.
     */
    private var nativeAdLoadJob: Job? = null

    /**
     * Suspends until one init status exists in adMobInitStateFlow. Because of replay this returns
     * at once after the first init.
     */
    suspend fun waitForAdmobInitialization() {
        adMobInitStateFlow.take(1).single()
    }

    /**
     * One AdLoader request that resumes with the native ad or throws with the failure message.
     */
    internal suspend fun requestNativeAd(context: Context, adUnit: String) = suspendCoroutine<NativeAd> { continuation ->
        val adLoader = AdLoader.Builder(context, adUnit)
            .forNativeAd { nativeAd ->
                scope.launch(Dispatchers.Main) {
                    Log.d(TAG, "Native ad loaded for $adUnit: ${nativeAd.headline}")
                }
                // The paid-event hook is installed before the ad is handed to collectors.
                NativeAdPaidEventSetter(nativeAd, this, adUnit).run()
                continuation.resume(nativeAd)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    continuation.resumeWithException(Throwable(error.message))
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    trackAdClickedAnalyticsEvent(adUnit)
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Wraps requestNativeAd with one retry after 1000 ms. Callers see Loading, then one Success or
     * one Error after both attempts fail.
     */
    private fun loadNativeAd(adUnit: String, context: Context): Flow<Result<NativeAd>> {
        return flow {
            emit(requestNativeAd(context, adUnit))
        }
            .retry(NATIVE_AD_RETRY_LOAD_COUNT) {
                delay(NATIVE_AD_RETRY_LOAD_DELAY)
                true
            }
            .map<NativeAd, Result<NativeAd>> { Result.Success(it) }
            .onStart {
                emit(Result.Loading)
            }
            .catch {
                emit(Result.Error(it))
            }
    }

    init {
        // Registers with the process lifecycle at construction, so onStateChanged runs on each app
        // foreground. Adding an observer there requires the main thread, so construction must
        // happen on it.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }
}
