/*
 * Shows the premium offer page as Compose content and sends the user onward through
 * OfferController when they close or skip it. The composition collects the view model's feature,
 * product, loading and premium flows, and re-reads offer and trial availability each time the
 * activity resumes. The three launch flags travel as Intent extras built by getIntent and are read
 * back when deciding whether to show the limited-version option and where to navigate next. The
 * offer-shown flag in AppConfigurationDataSource is set on every path that starts the trial flow
 * or skips the offer.
 */
package com.zendavia.jedy_core_sdk.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.zendavia.jedy_core_sdk.controllers.OfferController
import com.zendavia.jedy_core_sdk.screens.premium.FullscreenContent
import com.zendavia.jedy_core_sdk.screens.premium.PremiumPageScreen
import com.zendavia.jedy_core_sdk.screens.premium.PremiumPageViewModel
import com.zendavia.jedy_core_sdk.screens.premium.PremiumPageViewModelFactory
import com.zendavia.sdk.features.analytics.JedyAnalytics
import com.zendavia.sdk.features.data.source.app.AppConfigurationDataSource
import com.zendavia.sdk.features.data.source.offer.OfferPageDataSource
import com.zendavia.sdk.features.data.source.purchase.PurchaseDataSource
import com.zendavia.sdk.features.ui.theme.JedyThemeSurface
import kotlinx.coroutines.launch

class OfferPageActivity : AppCompatActivity() {

    /**
     * The factory receives the application, so the view model does not hold this activity.
     */
    private val viewModel: PremiumPageViewModel by viewModels {
        PremiumPageViewModelFactory(application)
    }

    /**
     * Each data source and the controller is created only on first access, not when the activity
     * is constructed.
     */
    private val purchaseDataSource by lazy { PurchaseDataSource.create() }
    private val appConfigurationDataSource by lazy { AppConfigurationDataSource.create() }
    private val offerController by lazy { OfferController.create() }
    private val offerPageDataSource by lazy { OfferPageDataSource.create() }

    private val jedyAnalytics = JedyAnalytics.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Make sure the decor view exists before the activity is set up
        window.decorView
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            JedyThemeSurface {

                FullscreenContent()

                // These collections stop while the lifecycle is below STARTED, so the screen only
                // recomposes from the flows while it is visible.
                val features by viewModel.features.collectAsStateWithLifecycle()
                val productInfo by viewModel.product.collectAsStateWithLifecycle()
                val isLoading by viewModel.loadingState.collectAsStateWithLifecycle()

                val isTrialAvailable = remember { mutableStateOf(false) }
                val isSubAvailable = remember { mutableStateOf(false) }
                val coroutineScope = rememberCoroutineScope()

                val isPremiumUser = viewModel.isPremium.collectAsStateWithLifecycle()
                // The value starts as null and is set to an empty string or the stored value on
                // the first resume, so the screen receives an empty string until the first resume.
                val offerShowed = remember { mutableStateOf<String?>(null) }

                // Keyed on the premium flag, so syncPremiumState runs once at first composition
                // and again every time the flag changes.
                LaunchedEffect(key1 = isPremiumUser.value) {
                    viewModel.syncPremiumState(this@OfferPageActivity, isPremiumUser)
                }

                val lifecycleOwner = LocalLifecycleOwner.current

                // Keyed on the lifecycle owner, the observer is removed on dispose and re-added if
                // the owner changes. This prevents duplicate resume handlers from piling up.
                DisposableEffect(lifecycleOwner) {
                    val lifecycleEventObserver = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            // Runs in the composition's scope, so the work is cancelled if this
                            // content leaves composition.
                            coroutineScope.launch {
                                // A stored null becomes an empty string, so the screen never
                                // receives null here.
                                val offerShowedValue =
                                    appConfigurationDataSource.getOfferShowed() ?: ""

                                offerShowed.value = offerShowedValue

                                // When a restore trial is available, it is started automatically
                                // on every resume, and the offer is marked as shown.
                                if (viewModel.isRestoreTrialAvailable()) {
                                    showTrialFlow(this@OfferPageActivity)
                                    appConfigurationDataSource.setOfferShowed(true)
                                }

                                isTrialAvailable.value = viewModel.isTrialAvailable()

                                isSubAvailable.value = viewModel.isSubAvailable()
                            }
                        }
                    }

                    // Adding the observer brings it up to the current lifecycle state, so an
                    // activity that is already resumed gets ON_RESUME right away and loads its
                    // state.
                    lifecycleOwner.lifecycle.addObserver(lifecycleEventObserver)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(lifecycleEventObserver) }
                }

                PremiumPageScreen(
                    {
                        // The close event is logged only once a product has loaded; navigation
                        // happens either way.
                        viewModel.product.value?.productId?.let { productId ->
                            jedyAnalytics.logEvent("offer_close_button_clicked", "product_id", productId)
                        }
                        navigateNext()
                    },
                    { viewModel.onStartTrialClick(this@OfferPageActivity) },
                    {
                        // Without a restore trial, the offer is marked as shown. The activity
                        // stays open only when showTryLimitVersion is true. For example, if it is
                        // not a first launch and the remote flag is false, navigateNext runs.
                        lifecycleScope.launch {
                            if (!viewModel.isRestoreTrialAvailable()) {
                                appConfigurationDataSource.setOfferShowed(true)
                                if (!showTryLimitVersion()) {
                                    navigateNext()
                                }
                                return@launch
                            }

                            showTrialFlow(this@OfferPageActivity)
                            appConfigurationDataSource.setOfferShowed(true)
                        }
                    },
                    features,
                    productInfo?.productDetails,
                    isSubAvailable.value,
                    isTrialAvailable.value,
                    !isLoading,
                    isLoading,
                    offerShowed.value ?: "",
                    "https://support.google.com/googleplay/answer/7018481",
                    Modifier,
                )

            }
        }
    }

    private suspend fun showCloseButton(): Boolean {
        val alwaysShowTryLimitedVersion =
            offerPageDataSource.isAlwaysShowTryLimitedVersionButton()
        if (intent.getBooleanExtra(ARG_FIRST_LAUNCH, false) || alwaysShowTryLimitedVersion) {
            return false
        }
        return true
    }

    /**
     * Returns true if the activity was opened as a first launch, or if the remote setting forces
     * the limited-version button. A missing extra counts as false.
     */
    private suspend fun showTryLimitVersion(): Boolean {
        val alwaysShowTryLimitedVersion =
            offerPageDataSource.isAlwaysShowTryLimitedVersionButton()
        return intent.getBooleanExtra(ARG_FIRST_LAUNCH, false) || alwaysShowTryLimitedVersion
    }

    /**
     * Marks the view model as loading before handing off, then passes the splash and manual-start
     * flags so OfferController can pick the exit route.
     */
    private fun navigateNext() {
        viewModel.setLoading()
        val fromSplashScreen = intent.getBooleanExtra(ARG_FROM_SPLASH_SCREEN, false)
        val isManualStart = intent.getBooleanExtra(ARG_MANUAL_START, false)
        offerController.closeOfferPageActivity(this@OfferPageActivity, fromSplashScreen, isManualStart)
    }

    companion object {
        /**
         * The keys are prefixed with the class name so they cannot collide with other extras in
         * the same Intent.
         */
        private val ARG_FIRST_LAUNCH = OfferPageActivity::class.java.name + ".ARG_FIRST_LAUNCH"
        private val ARG_FROM_SPLASH_SCREEN = OfferPageActivity::class.java.name + ".ARG_FROM_SPLASH_SCREEN"
        private val ARG_MANUAL_START = OfferPageActivity::class.java.name + ".ARG_MANUAL_START"

        /**
         * Opens the page from inside the app, marked as a manual start and neither a first launch
         * nor a splash launch.
         */
        fun openOfferPage(activity: Activity) {
            activity.startActivity(
                getIntent(
                    activity,
                    false,
                    false,
                    true
                )
            )
        }

        /**
         * Builds the launch Intent carrying the three flags that onCreate and navigateNext later
         * read back with a default of false.
         */
        fun getIntent(
            context: Context,
            firstLaunch: Boolean,
            fromSplashActivity: Boolean,
            manualStart: Boolean
        ): Intent {
            return Intent(context, OfferPageActivity::class.java).apply {
                putExtra(ARG_FIRST_LAUNCH, firstLaunch)
                putExtra(ARG_FROM_SPLASH_SCREEN, fromSplashActivity)
                putExtra(ARG_MANUAL_START, manualStart)
            }
        }
    }
}
