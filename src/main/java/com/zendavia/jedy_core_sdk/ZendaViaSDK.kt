/*
 * Gives host apps one entry point for the SDK's ads, analytics, purchase status, routing and
 * rating features, mostly by forwarding to AdManager, AnalyticsManager, DataSourceManager or a
 * Router obtained per context. init sets up those managers from the application and registers
 * lifecycle callbacks that track the current activity and fragment through weak references and
 * retry ad setup after a process restart. Interstitial requests are checked against the Router
 * first; refusals are emitted on a private shared flow that subscribeForInterstitialStatus relays,
 * together with close events, to a callback.
 */
package com.zendavia.jedy_core_sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.jakewharton.threetenabp.AndroidThreeTen
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.DisplayRateUsMode
import com.zendavia.jedy_core_sdk.data.models.HappyMomentMode
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.data.models.UserStatus
import com.zendavia.jedy_core_sdk.providers.ads.AdManager
import com.zendavia.jedy_core_sdk.providers.ads.IAdManager
import com.zendavia.jedy_core_sdk.providers.ads.InterstitialStatusCallback
import com.zendavia.jedy_core_sdk.providers.ads.requests.BannerRequest
import com.zendavia.jedy_core_sdk.providers.analytics.AnalyticsManager
import com.zendavia.jedy_core_sdk.providers.analytics.IAnalyticsManager
import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager
import com.zendavia.jedy_core_sdk.ui.OfferPageActivity
import com.zendavia.jedy_core_sdk.utils.GeneralUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

object ZendaViaSDK: IAdManager, IAnalyticsManager {

    /**
     * Readable inside the module, but changed only through setDebugMode.
     */
    internal var isDebugMode: Boolean = false
        private set


    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        isDebugMode = debug
    }

    /**
     * The object implements IAdManager and IAnalyticsManager by forwarding each member unchanged
     * to the matching manager.
     */
    override fun createAndShowBanner(lifecycleOwner: LifecycleOwner, bannerRequest: BannerRequest) {
        return AdManager.createAndShowBanner(lifecycleOwner, bannerRequest)
    }

    override fun screenName(name: String, className: String) {
        return AnalyticsManager.screenName(name, className)
    }

    override fun event(eventName: String, params: Bundle) {
        return AnalyticsManager.event(eventName, params)
    }

    override fun event(eventName: String, paramName: String, paramValue: String) {
        return AnalyticsManager.event(eventName, paramName, paramValue)
    }


    @JvmStatic
    fun isPremium(context: Context): Boolean {
        return Router.getInstance(context).isPremium()
    }

    @JvmStatic
    fun openOfferPage(activity: Activity) {
        return OfferPageActivity.openOfferPage(activity = activity)
    }

    /**
     * With no replay or buffer, an emit while nothing collects is dropped, and with collectors it
     * suspends until each has received it.
     */
    private val interstitialNotAllowed = MutableSharedFlow<Unit>()

    @JvmStatic
    fun subscribeForInterstitialStatus(
        lifecycleOwner: LifecycleOwner,
        interstitialStatusCallback: InterstitialStatusCallback
    ) : Job {
        // The returned Job lets the caller stop listening early. repeatOnLifecycle cancels both
        // collectors when the owner drops below STARTED and restarts them on return, so signals
        // sent while stopped are lost.
        return lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {

                // Each flow gets its own child coroutine, because collect never returns and a
                // second collect in the same coroutine would never start.
                launch {
                    interstitialAdOnClose.collect {
                        interstitialStatusCallback.onClosed()
                    }
                }

                launch {
                    interstitialNotAllowed.collect {
                        interstitialStatusCallback.onNotAllowed()
                    }
                }

            }
        }
    }



    fun ratingWasShown() : Flow<Boolean>{
        return DataSourceManager.INSTANCE.wasRateUsDialogShown()
    }


    fun getUserStatusFlow() : Flow<UserStatus> {
        return DataSourceManager.INSTANCE.getUserStatus()
    }

    /**
     * Unlike subscribeForInterstitialStatus, launchWhenStarted suspends collection while below
     * STARTED instead of cancelling it, and no Job is returned, so it ends only with the owner's
     * lifecycle scope.
     */
    @JvmStatic
    fun subscribeForUserStatus(lifecycleOwner: LifecycleOwner, userStatusCallback: UserStatusCallback)  {
        val lifecycleScope = lifecycleOwner.lifecycleScope
        lifecycleScope.launchWhenStarted {
            getUserStatusFlow().collect {
                userStatusCallback.onUserStatus(it)
            }
        }
    }

    /**
     * These getters read AdManager's flows on every access, so callers see the same streams as the
     * manager.
     */
    override val interstitialAdOnClose: SharedFlow<Unit>
       get() = AdManager.interstitialAdOnClose

    override val interstitialAdStatus: StateFlow<Result<Unit>>
        get() = AdManager.interstitialAdStatus

    override val nativeAdStatus: StateFlow<Result<Unit>>
        get() = AdManager.nativeAdStatus

    override fun showInterstitial(
        activity: AppCompatActivity,
        ignoreCappingMinutes: Boolean
    ) {
        val lifecycleScope = activity.lifecycleScope
        // The work waits until the activity is at least CREATED. Both checks must pass: the Router
        // allows an interstitial, with capping skipped when ignoreCappingMinutes is true, and no
        // offer page, interstitial, rate-us or exit dialog is showing.
        lifecycleScope.launchWhenCreated {
            val router = Router.getInstance(activity)
            if (router.isInterstitialAllowed(
                        ignoreCapping = ignoreCappingMinutes
                    )
                && !router.isOfferPageOrInterstitialOrRateUsOrExitDialogDisplaying(activity)
            ) {
                AdManager.showInterstitial(activity)
            } else {
                // Refusals reach only subscribers that are currently collecting.
                interstitialNotAllowed.emit(Unit)
            }

        }
    }


    /**
     * Set to true only by the consent-and-load callback; while false, every activity change
     * retries ad setup.
     */
    internal var adsHasBeenInitialized: Boolean = false

    @JvmStatic
    fun init(application: Application, namesOfScreens: Map<Class<out Any>, String>? = null) {
        // The managers are initialized in this fixed order before the lifecycle callbacks are
        // registered, so they are ready when the first activity event arrives.
        AndroidThreeTen.init(application)
        DataSourceManager.init(application)
        InAppPurchaseManager.init(application)
        AnalyticsManager.init(application)
        AdManager.init(application)

        // A null map becomes empty. Each activity change replaces currentActivity, and a null
        // fragment clears currentFragment instead of keeping a stale reference.
        application.registerActivityLifecycleCallbacks(ScreenLifecycleCallbacks(
            namesOfScreens = namesOfScreens ?: emptyMap(),
            onActivityChange = {
                currentActivity = WeakReference(it)
                if (!adsHasBeenInitialized) {
                    handleAdsInitAfterProcessKill(it)
                }
            },
            onFragmentChange = { fragment->
                currentFragment = if (fragment != null) WeakReference(fragment) else null
            }
        ))
    }


    // Restores ad loading when the process was recreated on a screen other than the launcher.
    private fun handleAdsInitAfterProcessKill(activity: Activity) {
        // Activities that are not AppCompatActivity are skipped, so ads are never set up from them
        // on this path.
        if (activity is AppCompatActivity) {
            // The CREATED check means this runs from onActivityStarted before the activity's
            // lifecycle has moved on, so the owner is not yet STARTED; other states (the call from
            // onActivityCreated) skip ad setup, and a later start retries because the flag stays false.
            if (activity.lifecycle.currentState == Lifecycle.State.CREATED) {
                val router = Router.getInstance(activity)
                // For example, a restart on a settings screen makes the launcher check false, so
                // this is true; on the launcher itself it is false and nothing is requested here.
                val isThisLaterThanLauncher = !router.isLauncherActivity(
                    context = activity,
                    className = GeneralUtil.getCurrentActivityClassName(activity)
                )
                val isThereNoOtherUi: Boolean = !router.isOfferPageOrInterstitialOrRateUsOrExitDialogDisplaying(activity)
                if (isThisLaterThanLauncher && isThereNoOtherUi) {
                    AdManager.requestConsentAndLoadAds(activity) {
                        // The flag is set only from the completion callback, so every start until
                        // consent and loading finish tries again.
                        adsHasBeenInitialized = true
                    }
                }
            }
        }
    }

    @JvmStatic
    fun setupRouter(splashActivity: AppCompatActivity) {
        // The splash activity serves as both the context for the Router lookup and the argument to
        // its init.
        Router.getInstance(splashActivity).init(splashActivity)
    }



    @JvmStatic
    fun ignoreNextAppStart(context: Context) {
        Router.getInstance(context).ignoreNextAppStart()
    }


    @JvmStatic
    fun showHappyMoment(activity: AppCompatActivity, happyMomentMode: HappyMomentMode? = null, callback: () -> Unit) {
        Router.getInstance(activity).showHappyMoment(activity, happyMomentMode, callback)
    }

    private fun printFCMToken() {
        // A failed token task returns without logging anything.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            // Get new FCM registration token
            val token = task.result
            // Logs the token at debug level under the FCMToken tag.
            Log.d("FCMToken", token)
        })
    }


    @JvmStatic
    fun isPremium(activity: AppCompatActivity): Boolean {
        return Router.getInstance(activity).isPremium()
    }

    @JvmStatic
    fun showRateDialog(activity: AppCompatActivity, mode: DisplayRateUsMode? = null, onDismiss: (() -> Unit)? = null) {
        return Router.getInstance(activity).showRateDialog(
            activity = activity,
            mode = mode,
            onDismiss = onDismiss
        )
    }



    /**
     * These are weak references because the object lives as long as the process and must not keep
     * finished screens alive. get() can return null once a screen is collected, and only the
     * lifecycle callbacks registered in init change these values.
     */
    internal var currentActivity: WeakReference<Activity>? = null
        private set
    internal var currentFragment: WeakReference<Fragment>? = null
        private set



}
