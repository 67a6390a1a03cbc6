/*
 * Routes the app from its splash screen to the home activity, a subscription offer page, a
 * one-time offer page, interstitial ads or rate-us prompts. It decides using persisted counters
 * and settings from IDataSourceManager and the live purchase and ad status flows of
 * InAppPurchaseManager and AdManager. init(splashActivity) shows an optional progress bar, then
 * requests ad consent. Once ads are ready, it collects purchase status, and the collector takes
 * routing further. A process-level start observer registered at construction covers later returns
 * to the foreground. A one-shot ignore flag and two job handles are the only mutable state shared
 * across calls.
 */
package com.zendavia.jedy_core_sdk

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdActivity
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.IDataSourceManager
import com.zendavia.jedy_core_sdk.data.models.AppLaunchRoutMode
import com.zendavia.jedy_core_sdk.data.models.DisplayRateUsMode
import com.zendavia.jedy_core_sdk.data.models.ExitDialogMode
import com.zendavia.jedy_core_sdk.data.models.HappyMomentMode
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.data.models.UserRating
import com.zendavia.jedy_core_sdk.databinding.ZendaviaLayoutProgressBarBinding
import com.zendavia.jedy_core_sdk.providers.ads.AdManager
import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager
import com.zendavia.jedy_core_sdk.providers.purchases.PurchaseState
import com.zendavia.jedy_core_sdk.ui.ExitDialogFragment
import com.zendavia.jedy_core_sdk.ui.OfferOneTimePageActivity
import com.zendavia.jedy_core_sdk.ui.OfferPageActivity
import com.zendavia.jedy_core_sdk.ui.RateUsBottomSheetDialogFragment
import com.zendavia.jedy_core_sdk.ui.RateUsDialogFragment
import com.zendavia.jedy_core_sdk.utils.GeneralUtil
import com.zendavia.jedy_core_sdk.utils.NetworkUtility
import com.zendavia.jedy_core_sdk.utils.getLifecycleOwner
import com.zendavia.jedy_core_sdk.utils.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit

/**
 * Each instance subscribes to process start events while it is constructed; getInstance caches one
 * instance in the companion object.
 */
class Router(context: Context, val dataSourceManager: IDataSourceManager) {

    /**
     * Extra key checked by onActivityCreated; a created activity whose intent carries true for it
     * runs the launch interstitial flow.
     */
    val INTENT_ARG_LAUNCH_INTERSTITIAL_SHOW = "ARG_LAUNCH_INTERSTITIAL_SHOW"

    init {
        subscribeForAppResumeEvent(context)
    }

    /**
     * One-shot flag set by ignoreNextAppStart and cleared by the first
     * shouldIgnoreNextOfferOrInterstitial read, so only one check is skipped.
     */
    private var ignoreNextOfferOrInterstitial: Boolean = false
    /**
     * Kept so that a second showHappyMoment call is dropped while the previous run is still
     * active.
     */
    private var jobHappyMomentShow: Job? = null
    /**
     * Kept so that repeated automatic closes of the offer page start only one navigation at a
     * time.
     */
    private var closeOfferPageJob: Job? = null

    /**
     * Runs in a coroutine because the disabled check is a suspend call. With a ViewGroup content
     * root, the bar is added as its last child on top of existing content; otherwise it becomes
     * the whole content view.
     */
    private fun addProgressBarToSplashActivity(splashActivity: Activity) {
        val activityLifecycleScope = splashActivity.getLifecycleOwner().lifecycleScope
        activityLifecycleScope.launch {
            if (dataSourceManager.isSplashProgressBarDisabled()) {
                return@launch
            }

            val binding = ZendaviaLayoutProgressBarBinding.inflate(splashActivity.getLayoutInflater())
            val layout = binding.root
            val rootView: View? = splashActivity.findViewById(android.R.id.content)
            if (rootView is ViewGroup) {
                rootView.addView(layout)
            } else {
                splashActivity.setContentView(layout)
            }
        }
    }

    /**
     * Matches the configured name as a suffix of manifest activity names, preferring ones
     * containing the app package. With target "MainActivity" and package "a.b", "a.b.MainActivity"
     * wins over "lib.MainActivity". If no name ends with the target, first throws
     * NoSuchElementException.
     */
    private fun getHomeActivityClass(context: Context): String {
        val targetActivityClassName = dataSourceManager.getHomeActivityClassName()
        val activityList = getActivityList(context).map { it.name }
        return activityList.firstOrNull { it.contains(context.packageName) && it.endsWith(targetActivityClassName) }
            ?: activityList.first { it.endsWith(targetActivityClassName) }
    }

    /**
     * Reads the activities declared for this package, which only the GET_ACTIVITIES flag makes
     * PackageManager fill in.
     */
    private fun getActivityList(context: Context): Array<ActivityInfo> {
        return context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities
    }

    /**
     * Waits for at least CREATED. If an interstitial is already ready it is shown at once;
     * otherwise it waits for ad status with capping ignored and then calls
     * onLaunchInterstitialDone.
     */
    private fun onLaunchInterstitial(activity: AppCompatActivity) {
        activity.lifecycleScope.launchWhenCreated {
            if (dataSourceManager.isInterstitialReadyOnly()) {
                ZendaViaSDK.showInterstitial(activity, true)
            } else {
                setInterstitialObserver(activity, true) {
                    onLaunchInterstitialDone()
                }
            }
        }
    }

    /**
     * When isInterstitialAllowed says no, the continuation runs straight away; otherwise ad status
     * updates go to a collector holding the continuation and this coroutine scope.
     */
    internal fun setInterstitialObserver(activity: AppCompatActivity, ignoreCappingMinutes: Boolean = false,
                                        navigateAfterInterstitial: suspend () -> Unit
    ) {
        activity.lifecycleScope.launchWhenCreated {
            if (!isInterstitialAllowed(ignoreCappingMinutes)) {
                navigateAfterInterstitial()
            } else {
                AdManager.interstitialAdStatus
                    .collect(
                        RouterInterstitialResultCollector(
                            activity,
                            navigateAfterInterstitial,
                            this
                        )
                    )
            }
        }
    }

    /**
     * Both session counters grow on every call, even for purchasers, before any routing choice.
     * Purchased users and the NONE mode take the same path: home from splash, then a rate-us
     * prompt if due.
     */
    suspend fun setNavigation(activity: AppCompatActivity, purchased: Boolean, fromSplashActivity: Boolean) {
        countOfferOneTimeSession()
        countRateUsSession()
        if (purchased) {
            if (shouldShowRateUs()) {
                if (fromSplashActivity) {
                    startHomeActivity(activity)
                }
                showRateUsLaterOnHomeActivity()
            } else {
                if (fromSplashActivity) {
                    startHomeActivity(activity)
                }
            }
            return
        }

        // For example, OFFER_ONLY goes to showOfferPage, and NONE never shows an offer or
        // interstitial from here.
        val appLaunchMode = dataSourceManager.getAppLaunchRoutMode()

        when (appLaunchMode) {
            // Both offer modes share one path; the observer's boolean result and the mode go to
            // navigateAfterOfferPage to pick the next screen.
            AppLaunchRoutMode.OFFER_INTERSTITIAL, AppLaunchRoutMode.OFFER_ONLY -> {
                showOfferPage(activity, fromSplashActivity,
                ) {
                    navigateAfterOfferPage(
                        this,
                        fromSplashActivity,
                        activity,
                        appLaunchMode,
                        it
                    )
                }
            }
            AppLaunchRoutMode.NONE -> {
                if (shouldShowRateUs()) {
                    if (fromSplashActivity) {
                        startHomeActivity(activity)
                    }
                    showRateUsLaterOnHomeActivity()
                } else {
                    if (fromSplashActivity) {
                        startHomeActivity(activity)
                    }
                }
            }
            // Rate-us takes priority over the interstitial. From splash, the home activity is
            // started with its interstitial flag; otherwise the interstitial is requested on the
            // current activity.
            AppLaunchRoutMode.INTERSTITIAL_ONLY -> {
                if (shouldShowRateUs()) {
                    if (fromSplashActivity) {
                        startHomeActivity(activity)
                    }
                    showRateUsLaterOnHomeActivity()
                } else {
                    if (fromSplashActivity) {
                        startHomeActivity(activity, true)
                    } else {
                        showInterstitialLaterOnHomeActivity()
                    }
                }
            }
        }
    }

    /**
     * Does nothing while an offer page, ad, rate-us or exit dialog is on screen. Offline, splash
     * goes straight home without waiting for purchase status; otherwise each status update goes to
     * the collector with this scope.
     */
    fun setPurchaseStatusObserver(activity: AppCompatActivity, fromSplashActivity: Boolean) {
        activity.lifecycleScope.launchWhenCreated {
            if (isOfferPageOrInterstitialOrRateUsOrExitDialogDisplaying(activity)) return@launchWhenCreated
            if (!NetworkUtility.isInternetAvailable(activity)) {
                if (fromSplashActivity) {
                    startHomeActivity(activity)
                }
                return@launchWhenCreated
            }

            InAppPurchaseManager.purchaseStatus
                .collect(
                    RouterPurchaseStatusCollector(
                        this@Router,
                        activity,
                        fromSplashActivity,
                        this
                    )
                )
        }
    }

    /**
     * Launched in the owner's scope because the store call is suspend; it is cancelled if the
     * owner is destroyed first.
     */
    fun setRateUsDialogWasShown(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycleScope.launch {
            dataSourceManager.setRateUsDialogShown()
        }
    }

    /**
     * Read-and-clear: returns true exactly once after ignoreNextAppStart, then false until the
     * flag is set again.
     */
    fun shouldIgnoreNextOfferOrInterstitial(): Boolean {
        if (ignoreNextOfferOrInterstitial) {
            ignoreNextOfferOrInterstitial = false
            return true
        } else
            return false
    }

    /**
     * Gate for the one-time offer, checked in order: purchase and SKU status, session threshold,
     * configured SKU, remaining window, then the per-day budget. The day-one and day-two counters
     * are the same ones shouldShowOfferPage uses, so both offers draw on one budget.
     */
    suspend fun shouldShowOfferOnetimePage(): Boolean {
        if (InAppPurchaseManager.purchaseStatus.value is Result.Error) return false
        if (InAppPurchaseManager.skuOneTimeDetails.value is Result.Error) return false

        val offerOneTimeSessionCounter = dataSourceManager.getOfferOneTimeStartSessionCounter()
        if (offerOneTimeSessionCounter < dataSourceManager.getOneTimeStartSession()) {
            return false
        }

        if (dataSourceManager.getOnetimeDefaultSku().isEmpty()) {
            return false
        }

        var shouldShow = false
        // A stored end time means the 24-hour window has already started on an earlier showing.
        val endTime = dataSourceManager.getOfferOneTimeEndTime()
        if (endTime != null) {
            val endDuration = Duration.between(org.threeten.bp.LocalDateTime.now(),
                dataSourceManager.getOfferOneTimeEndTime()).toHours()
            // An end time 1 to 24 hours ahead falls through. An end under an hour away (toHours
            // gives 0) or already past (negative) returns false.
            if (endDuration in 1..24) {
            } else
                return false
        }
        // The first launch time is recorded on the first call that finds none, so day 0 starts
        // then.
        val firstLaunch = dataSourceManager.getAppFirstLaunchTime() ?: run {
            val now = org.threeten.bp.LocalDateTime.now()
            dataSourceManager.setAppFirstLaunchTime(now)
            now
        }

        val now = org.threeten.bp.LocalDateTime.now()
        // DAYS.between counts whole 24-hour spans, not calendar days: a first launch at 23:00 and
        // now at 08:00 the next day gives 0.
        val daysFromFirstAppLaunch = ChronoUnit.DAYS.between(firstLaunch, now)

        if (daysFromFirstAppLaunch == 0L) {
            val startCounter = dataSourceManager.getOfferPageLaunchCountDayOne()
            // Day 0 allows showings while the counter is below getDisplayOfferOnResume; with 2,
            // counters 0 and 1 pass and 2 stops. Day 1 allows two, and later days none.
            if (startCounter in 0 until dataSourceManager.getDisplayOfferOnResume()) {
                dataSourceManager.updateOfferPageLaunchCountDayOne(startCounter + 1)
                shouldShow = true
            }
        } else if (daysFromFirstAppLaunch == 1L) {
            val startCounter = dataSourceManager.getOfferPageLaunchCountDayTwo()
            if (startCounter in 0 until 2) {
                dataSourceManager.updateOfferPageLaunchCountDayTwo(startCounter + 1)
                shouldShow = true
            }
        }

        if (shouldShow)
            dataSourceManager.updateOfferPageLastLaunchTime(now)
        else
            return false

        // The first successful showing opens a 24-hour window that the end-time check above then
        // enforces.
        if (endTime == null)
            dataSourceManager.updateOfferOneTimeEndTime(LocalDateTime.now().plusHours(24))

        return shouldShow
    }

    /**
     * Gate for the subscription offer page. After the status, install and SKU checks, it allows a
     * budget per day since first launch. From day 3 on, it shows again once three whole days have
     * passed since the last showing.
     */
    suspend fun shouldShowOfferPage(context: Context): Boolean {

        if (InAppPurchaseManager.purchaseStatus.value is Result.Error) return false
        if (InAppPurchaseManager.skuDetails.value is Result.Error) return false

        // When offers are limited to new installers, a non-first install never gets the page.
        if (dataSourceManager.offerPageOnlyForNewInstallers() && !GeneralUtil.isFirstInstall(context)) {
            return false
        }

        if (dataSourceManager.getInAppPurchaseSkuName().isEmpty()) {
            return false
        }

        var shouldShow = false
        val firstLaunch = dataSourceManager.getAppFirstLaunchTime() ?: run {
            val now = org.threeten.bp.LocalDateTime.now()
            dataSourceManager.setAppFirstLaunchTime(now)
            now
        }

        val now = org.threeten.bp.LocalDateTime.now()
        val daysFromFirstAppLaunch = ChronoUnit.DAYS.between(firstLaunch, now)
        if (daysFromFirstAppLaunch == 0L) {
            val startCounter = dataSourceManager.getOfferPageLaunchCountDayOne()
            if (startCounter in 0 until dataSourceManager.getDisplayOfferOnResume()) {
                dataSourceManager.updateOfferPageLaunchCountDayOne(startCounter + 1)
                shouldShow = true
            }
        } else if (daysFromFirstAppLaunch == 1L) {
            val startCounter = dataSourceManager.getOfferPageLaunchCountDayTwo()
            // Day 1 allows two showings (counters 0 and 1); day 2 allows one.
            if (startCounter in 0..1) {
                dataSourceManager.updateOfferPageLaunchCountDayTwo(startCounter + 1)
                shouldShow = true
            }
        } else if (daysFromFirstAppLaunch == 2L) {
            val startCounter = dataSourceManager.getOfferPageLaunchCountDayThree()
            if (startCounter == 0) {
                dataSourceManager.updateOfferPageLaunchCountDayThree(startCounter + 1)
                shouldShow = true
            }
        } else {
            val lastLaunchTime = dataSourceManager.getOfferPageLastLaunchTime()
            // With a last showing on day 2 at 10:00, day 5 at 10:00 gives 3 and shows, while 09:59
            // gives 2 and does not.
            if (ChronoUnit.DAYS.between(lastLaunchTime, now) >= 3) {
                shouldShow = true
            }
        }

        // Only successful showings move the last-launch time, which is the base of the
        // every-three-days rule.
        if (shouldShow)
            dataSourceManager.updateOfferPageLastLaunchTime(now)

        return shouldShow
    }

    /**
     * Counts sessions only while a one-time SKU is configured, so the counter stays put without
     * one.
     */
    private suspend fun countOfferOneTimeSession() {
        val sku = dataSourceManager.getOnetimeDefaultSku()
        if (sku.isNotEmpty()) {
            val newCounter = dataSourceManager.getOfferOneTimeStartSessionCounter().inc()
            dataSourceManager.updateOfferOneTimeStartSessionCounter(newCounter)
        }
    }

    /**
     * Incremented on every setNavigation call; shouldShowRateUs compares it with the configured
     * start.
     */
    private suspend fun countRateUsSession() {
        val newCounter = dataSourceManager.getDisplayRateUsSessionCounter().inc()
        dataSourceManager.updateDisplayRateUsSessionCounter(newCounter)
    }

    /**
     * A negative rating blocks the prompt for good. Otherwise it is due once the counter reaches
     * the start value: with start 3, counter 3 or more gives true.
     */
    suspend fun shouldShowRateUs(): Boolean {
        if (dataSourceManager.getUserRating() == UserRating.NEGATIVE) {
            return false
        }

        val startCounter = dataSourceManager.getDisplayRateUsSessionCounter()
        return startCounter >= dataSourceManager.getDisplayRateUsSessionStart()
    }

    /**
     * Uses the activity ZendaViaSDK currently tracks; does nothing if it is gone or not an
     * AppCompatActivity.
     */
    fun showInterstitialLaterOnHomeActivity() {
        val activity = ZendaViaSDK.currentActivity?.get()
        if (activity is AppCompatActivity) {
            onLaunchInterstitial(activity)
        }
    }

    /**
     * Although suspend, it only launches the observer and returns before any result, which arrives
     * later through the callback.
     */
    private suspend fun showOfferPage(activity: AppCompatActivity, fromSplashActivity: Boolean, callback: suspend (Boolean) -> Unit) {
        activity.lifecycleScope.launchWhenCreated {
            OfferPageObserver(
                callback,
                this@Router,
                activity,
                fromSplashActivity
            ).observe(this)
        }
    }

    /**
     * The check runs 500 ms later on the main thread. If the current activity is then not the home
     * class, nothing is shown; otherwise it waits until that activity is resumed.
     */
    fun showRateUsLaterOnHomeActivity() {
        val mainLoopHandler = Handler(Looper.getMainLooper())
        mainLoopHandler.postDelayed({
            val activity = ZendaViaSDK.currentActivity?.get()
            if (activity is AppCompatActivity && activity::class.java.name == getHomeActivityClass(activity)) {
                activity.lifecycleScope.launchWhenResumed {
                    showRateUsLaterFlow(
                        activity
                    )
                }
            }
        }, 500)
    }

    /**
     * The class name is resolved at once, so a missing home activity throws here. The start itself
     * waits until the calling activity is at least STARTED.
     */
    fun startHomeActivity(activity: AppCompatActivity, withInterstitial: Boolean = false) {
        val activityClass = getHomeActivityClass(activity)
        activity.lifecycleScope.launchWhenStarted {
            startHomeFlow(
                activity,
                activityClass,
                withInterstitial
            )
        }
    }

    /**
     * Finishing the splash after starting the offer keeps it out of the back stack.
     */
    fun startOfferOneTimePageActivity(activity: AppCompatActivity, fromSplashActivity: Boolean) {
        val intent = OfferOneTimePageActivity.getIntent(activity, fromSplashActivity)
        activity.startActivity(intent)
        if (fromSplashActivity)
            activity.finish()
    }

    /**
     * Passes whether the first offer was already shown, so OfferPageActivity can tell a first
     * showing from later ones.
     */
    suspend fun startOfferPageActivity(activity: AppCompatActivity, fromSplashActivity: Boolean) {
        val isFirstOfferDisplaying = dataSourceManager.isFirstOfferLaunched()
        val intent = OfferPageActivity.getIntent(
            activity, isFirstOfferDisplaying, fromSplashActivity, false)
        activity.startActivity(intent)
        if (fromSplashActivity)
            activity.finish()
    }

    /**
     * The ProcessLifecycleOwner start event fires when the app comes to the foreground. The resume
     * flow then runs on the current activity with the context passed at construction, which
     * getInstance makes the application context.
     */
    private fun subscribeForAppResumeEvent(context: Context) {
        val homeActivityListener = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                val activity = ZendaViaSDK.currentActivity?.get()
                if (activity is AppCompatActivity) {
                    activity.lifecycleScope.launchWhenStarted {
                        handleAppResumeFlow(
                            context,
                            activity
                        )
                    }
                }
            }
        }
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle.addObserver(homeActivityListener)
    }

    /**
     * A manual start just goes back. Otherwise the job guard drops repeated calls, and rate-us
     * outranks the interstitial. A splash origin starts home, and any other origin returns to the
     * previous screen.
     */
    fun closeOfferPageActivity(activity: AppCompatActivity, fromSplashActivity: Boolean, manualStart: Boolean) {
        if (manualStart) {
            activity.onBackPressed()
            return
        }

        if (closeOfferPageJob.isActive()) return

        closeOfferPageJob = activity.lifecycleScope.launchWhenCreated {
            if (shouldShowRateUs()) {
                if (fromSplashActivity) {
                    startHomeActivity(activity)
                } else {
                    activity.onBackPressed()
                }

                showRateUsLaterOnHomeActivity()
            } else {
                val appLaunchMode = dataSourceManager.getAppLaunchRoutMode()
                // Only OFFER_INTERSTITIAL adds an interstitial after the offer: via the home start
                // flag from splash, otherwise on the current activity after going back.
                if (appLaunchMode == AppLaunchRoutMode.OFFER_INTERSTITIAL) {
                    if (fromSplashActivity) {
                        startHomeActivity(activity, true)
                    } else {
                        activity.onBackPressed()
                        showInterstitialLaterOnHomeActivity()
                    }
                } else {
                    if (fromSplashActivity) {
                        startHomeActivity(activity)
                    } else {
                        activity.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Makes the next interstitial permission check return false once, including the check made by
     * the launch flow.
     */
    fun ignoreNextAppStart() {
        ignoreNextOfferOrInterstitial = true
    }

    companion object {
        @Volatile
        private var INSTANCE: Router? = null

            /**
             * Builds with the application context so the cached Router holds no activity.
             */
            internal fun getInstance(context: Context): Router =
                INSTANCE ?: synchronized(this) {
                    Router(
                        context.applicationContext,
                        DataSourceManager.INSTANCE
                    ).also { INSTANCE = it }
                }
    }

    /**
     * The order matters: the purchase observer, and so the routing, starts only inside the consent
     * callback, after adsHasBeenInitialized is set.
     */
    fun init(splashActivity: AppCompatActivity) {
        addProgressBarToSplashActivity(splashActivity)
        AdManager.requestConsentAndLoadAds(splashActivity) {
            ZendaViaSDK.adsHasBeenInitialized = true
            setPurchaseStatusObserver(splashActivity, true)
        }
    }

    /**
     * The one-shot ignore flag is consumed first, even for premium users. Capping -1 disables
     * interstitials, 0 removes the limit, 1 means one minute, and any other value is seconds. With
     * capping 30 and the last showing 20 s ago, it returns false unless ignoreCapping is set.
     */
    suspend fun isInterstitialAllowed(ignoreCapping: Boolean = false): Boolean {
        if (shouldIgnoreNextOfferOrInterstitial()) return false
        if (isPremium()) return false
        val capping = dataSourceManager.getInterstitialCapping()
        if (capping == -1) return false
        if (capping == 0) return true

        val lastTimeShown = dataSourceManager.getInterstitialLastTimeShown()
        val timeUnit = if (capping == 1) ChronoUnit.MINUTES else ChronoUnit.SECONDS
        // No recorded last showing counts as allowed. ignoreCapping skips only this time test, not
        // the premium or disabled checks.
        if (!ignoreCapping && lastTimeShown != null
            && timeUnit.between(lastTimeShown, org.threeten.bp.LocalDateTime.now()) < capping) return false

        return true
    }

    /**
     * Compares with the component of the package's launch intent; with no launch intent, only a
     * null className matches.
     */
    fun isLauncherActivity(context: Context, className: String?): Boolean {
        val packageManager: PackageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)
        return intent?.component?.className == className
    }

    /**
     * Checks the current activity against the offer pages and the ads AdActivity, then the current
     * fragment against the rate-us and exit dialogs.
     */
    fun isOfferPageOrInterstitialOrRateUsOrExitDialogDisplaying(context: Context): Boolean {
        val className = GeneralUtil.getCurrentActivityClassName(context)
        if (className == OfferPageActivity::class.java.name || className == OfferOneTimePageActivity::class.java.name
            || className == AdActivity::class.java.name) {
            return true
        }

        val fragmentClassName = ZendaViaSDK.currentFragment?.get()?.javaClass?.name
        return (fragmentClassName == RateUsDialogFragment::class.java.name
                || fragmentClassName == RateUsBottomSheetDialogFragment::class.java.name
                || fragmentClassName == ExitDialogFragment::class.java.name
                )
    }

    /**
     * Premium only when purchase status is a success holding PURCHASED; errors and other states
     * count as not premium.
     */
    fun isPremium(): Boolean {
        val status = InAppPurchaseManager.purchaseStatus.value
        if (status is Result.Success) {
            val premium = status.data as? PurchaseState
            if (premium == PurchaseState.PURCHASED) return true
        }
        return false
    }

    /**
     * Meant to run for each created activity; only an AppCompatActivity with the launch extra set
     * starts the interstitial flow.
     */
    fun onActivityCreated(activity: Activity) {
        if (activity is AppCompatActivity) {
            if (activity.intent.getBooleanExtra(INTENT_ARG_LAUNCH_INTERSTITIAL_SHOW, false)) {
                onLaunchInterstitial(activity)
            }
        }
    }

    suspend fun setFirstOfferLaunched() {
        dataSourceManager.setFirstOfferLaunched()
    }

    /**
     * The exit mode is read once here, so later changes to it don't affect a callback already
     * registered. Passing the activity as owner ties the callback to its lifecycle.
     */
    fun setMainActivityBackPressedListener(activity: Activity) {
        if (activity !is AppCompatActivity) return
        activity.lifecycleScope.launchWhenCreated {
            val exitDialogMode = dataSourceManager.getExitDialogMode()
            if (getHomeActivityClass(activity) == activity::class.java.name
                && exitDialogMode != ExitDialogMode.DISABLED) {
                activity.onBackPressedDispatcher.addCallback(activity,
                    object : OnBackPressedCallback(true) {
                        override fun handleOnBackPressed() = handleBackPressedExit(exitDialogMode, activity, this@Router)
                    }
                )
            }
        }
    }

    /**
     * Each call counts up, and the moment fires only when the new count equals the capping; the
     * counter then resets to 0. With capping 3, calls 1 and 2 just run the callback, and call 3
     * shows. While a previous run is active, the call is dropped and its callback never runs.
     */
    fun showHappyMoment(
        activity: AppCompatActivity,
        happyMomentMode: HappyMomentMode?,
        callback: () -> Unit
    ) {
        if (jobHappyMomentShow.isActive()) return

        jobHappyMomentShow = activity.lifecycleScope.launchWhenStarted {
            val happyMomentCapping = dataSourceManager.getHappyMomentCapping()
            val counter = dataSourceManager.getHappyMomentSessionCounter().inc()
            if (happyMomentCapping != counter) {
                dataSourceManager.updateHappyMomentSessionCounter(counter)
                callback()
                return@launchWhenStarted
            } else {
                dataSourceManager.updateHappyMomentSessionCounter(0)
            }

            // An explicit mode argument wins over the stored mode. Only the pure INTERSTITIAL mode
            // goes through setInterstitialObserver, with capping respected.
            val mode = happyMomentMode ?: dataSourceManager.getHappyMomentMode()
            when (mode) {
                HappyMomentMode.RATE_US -> {
                    showRateDialog(activity, null, HappyMomentCallbackAction(callback))
                }
                HappyMomentMode.RATE_US_INTERSTITIAL -> {
                    showRateDialog(activity, null, HappyMomentShowAction(this@Router, activity, callback))
                }
                HappyMomentMode.INTERSTITIAL -> {
                    setInterstitialObserver(activity, false, HappyMomentRunner(callback)::run)
                }
            }
        }
    }

    /**
     * Waits until the activity is started before running the rate dialog flow; a null mode and a
     * null dismiss handler are passed through unchanged.
     */
    fun showRateDialog(activity: AppCompatActivity, mode: DisplayRateUsMode?, onDismiss: (() -> Unit)?) {
        activity.lifecycleScope.launchWhenStarted {
            showRateDialogFlow(
                activity,
                onDismiss,
                mode
            )
        }
    }
}
