/*
 * Shows a one-time offer screen in Compose, driven by StateFlows from OneTimeOfferViewModel that
 * are collected with lifecycle awareness. On first composition it resets the offer's start-session
 * counter on the IO dispatcher and starts billing through the view model. Tapping close, or the
 * premium flow turning true, both go through navigateNext. That method shows loading, resets the
 * counter again and hands control to OfferController with the from-splash flag read from the
 * launching intent. Build the launch intent with getIntent so the flag is set; without it the flag
 * reads as false.
 */
package com.zendavia.jedy_core_sdk.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.zendavia.jedy_core_sdk.controllers.OfferController
import com.zendavia.jedy_core_sdk.screens.onetimeoffer.OneTimeOfferPage
import com.zendavia.jedy_core_sdk.screens.onetimeoffer.OneTimeOfferViewModel
import com.zendavia.jedy_core_sdk.screens.onetimeoffer.OneTimeOfferViewModelFactory
import com.zendavia.jedy_core_sdk.screens.premium.FullscreenContent
import com.zendavia.sdk.features.analytics.JedyAnalytics
import com.zendavia.sdk.features.data.source.purchase.PurchaseDataSource
import com.zendavia.sdk.features.ui.theme.JedyThemeSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OfferOneTimePageActivity : AppCompatActivity() {
    /**
     * The factory receives the application, and the view model outlives configuration changes,
     * unlike the activity itself.
     */
    val viewModel: OneTimeOfferViewModel by viewModels { OneTimeOfferViewModelFactory(application) }

    /**
     * Lazy, so the data source is created only on first use, inside a coroutine or navigateNext.
     */
    private val purchaseDataSource: PurchaseDataSource by lazy {
        PurchaseDataSource.create()
    }

    private val offerController: OfferController by lazy {
        OfferController.create()
    }

    private val jedyAnalytics = JedyAnalytics.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val features by viewModel.features.collectAsStateWithLifecycle()
            val timer by viewModel.timer.collectAsStateWithLifecycle()
            val product by viewModel.product.collectAsStateWithLifecycle()
            val discountedProduct by viewModel.discountedProduct.collectAsStateWithLifecycle()
            val loadingState by viewModel.loadingState.collectAsStateWithLifecycle()
            // Kept as a State rather than delegated, so the effect below reads it through value.
            val isPremium = viewModel.isPremium().collectAsStateWithLifecycle()

            // Keyed on Unit, so this runs once per composition and not on recompositions. The
            // counter write is launched in lifecycleScope, so it is tied to the activity rather
            // than to this effect.
            LaunchedEffect(key1 = Unit) {
                lifecycleScope.launch(Dispatchers.IO) {
                    purchaseDataSource.updateOfferOneTimeStartSessionCounter(0)
                }
                viewModel.initBilling(this@OfferOneTimePageActivity)
            }
            // Leave the offer page once the user has become premium
            LaunchedEffect(key1 = isPremium.value) {
                // The effect restarts whenever the premium value changes, but only a true value
                // navigates away.
                if (isPremium.value) {
                    navigateNext()
                }
            }

            JedyThemeSurface {
                FullscreenContent()
                // Null timer or prices are passed as empty strings, so the page gets text even
                // before the products load.
                OneTimeOfferPage(
                    features = features,
                    timeLeft = timer.orEmpty(),
                    regularPrice = product?.oneTimeOfferPrice().orEmpty(),
                    discountedPrice = discountedProduct?.oneTimeOfferPrice().orEmpty(),
                    isLoading = loadingState,
                    onCloseClick = {
                        viewModel.product.value?.productId?.let {
                            // Logged only when a product with an id is loaded; navigation happens
                            // either way.
                            jedyAnalytics.logEvent("offer_close_button_clicked", "product_id", it)
                        }
                        navigateNext()
                    },
                    onPurchaseClick = {
                        viewModel.onStartTrialClick(this@OfferOneTimePageActivity)
                    },
                    modifier = Modifier,
                )
            }
        }
    }

    private fun navigateNext() {
        // The steps run in order: loading is shown before the counter reset and the controller
        // call.
        lifecycleScope.launch {
            viewModel.setLoading()
            purchaseDataSource.updateOfferOneTimeStartSessionCounter(0)
            offerController.closeOfferPageActivity(
                this@OfferOneTimePageActivity,
                intent.getBooleanExtra(
                    ARG_FROM_SPLASH_SCREEN,
                    false,
                ),
                false
            )
        }
    }

    companion object {
        /**
         * The key is prefixed with the class name so it cannot clash with other extras.
         */
        private val ARG_FROM_SPLASH_SCREEN = "${OfferOneTimePageActivity::class.java.name}.ARG_FROM_SPLASH_SCREEN"

        fun getIntent(
            context: Context,
            fromSplashActivity: Boolean,
        ): Intent {
            val intent = Intent(context, OfferOneTimePageActivity::class.java)
            intent.putExtra(
                ARG_FROM_SPLASH_SCREEN, fromSplashActivity,
            )
            return intent
        }
    }
}
