/*
 * Shows a one-time purchase offer screen and wires its views to OfferOneTimePageViewModel. The
 * layout is picked at runtime from a layout id returned by DataSourceManager. onCreate runs setup
 * in a fixed order: inflate the layout, look up views, set their initial state, build the features
 * list, attach listeners, then start observers. Views are lateinit, so nothing may touch them
 * before getViewsReferences. Observers reflect prices, loading, purchase state and a countdown
 * text from the view model. The close button, a finished purchase and the time-end signal all
 * leave through navigateNext, which hands control to Router.
 */
package com.zendavia.jedy_core_sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.billingclient.api.SkuDetails
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.Router
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager
import com.zendavia.jedy_core_sdk.providers.purchases.PurchaseState
import com.zendavia.jedy_core_sdk.ui.adapter.OfferFeaturesAdapter
import com.zendavia.jedy_core_sdk.utils.BindingAdapters
import com.zendavia.jedy_core_sdk.utils.GeneralUtil

class OfferOneTimePageActivity: AppCompatActivity() {

    private lateinit var offerOneTimePageSwipeToRefresh: SwipeRefreshLayout
    private lateinit var offerOneTimePageCloseBtn: ImageButton
    private lateinit var offerOneTimePagePurchaseBtn: Button
    private lateinit var offerOneTimePagePurchaseBtnPb: ProgressBar
    private lateinit var offerOneTimePagePurchaseDescriptionText: TextView
    private lateinit var offerOneTimePageHeaderSubtitleText: TextView
    private lateinit var offerOneTimePagePurchaseAmountText: TextView
    private lateinit var offerOneTimePagePurchaseAmountOneTimeText: TextView
    private lateinit var offerOneTimePageFeaturesList: RecyclerView

    /**
     * viewModels() scopes the view model to this activity, so its flows outlive configuration
     * changes.
     */
    private val viewModel: OfferOneTimePageViewModel by viewModels()

    /**
     * Every layout variant that setLayout may inflate has to contain all nine of these ids.
     */
    private fun getViewsReferences() {
        offerOneTimePageSwipeToRefresh = findViewById(R.id.offer_one_time_page_swipe_to_refresh)
        offerOneTimePageCloseBtn = findViewById(R.id.offer_one_time_page_close_btn)
        offerOneTimePagePurchaseBtn = findViewById(R.id.offer_one_time_page_purchase_btn)
        offerOneTimePagePurchaseBtnPb = findViewById(R.id.offer_one_time_page_purchase_btn_pb)
        offerOneTimePagePurchaseDescriptionText = findViewById(R.id.offer_one_time_page_purchase_description_text)
        offerOneTimePageHeaderSubtitleText = findViewById(R.id.offer_one_time_page_header_subtitle_text)
        offerOneTimePagePurchaseAmountText = findViewById(R.id.offer_one_time_page_purchase_amount_text)
        offerOneTimePagePurchaseAmountOneTimeText = findViewById(R.id.offer_one_time_page_purchase_amount_one_time_text)
        offerOneTimePageFeaturesList = findViewById(R.id.offer_one_time_page_features_list)
    }


    private fun initListeners() {
        // Taps do nothing until the sku details are a Success. The purchase flow starts before the
        // analytics event is sent.
        offerOneTimePagePurchaseBtn.setOnClickListener {
            val skuDetails = viewModel.skuDetails.value
            if (skuDetails is Result.Success) {
                InAppPurchaseManager.purchase(this, skuDetails.data)
                skuDetails.data.sku.let { skuDetailsId ->
                    ZendaViaSDK.event("offer_onetime_free_trail_button_clicked", "product_id", skuDetailsId)
                }
            }
        }
        // Navigation happens first, and the close event is logged only when a sku id is available.
        offerOneTimePageCloseBtn.setOnClickListener {
            navigateNext()
            viewModel.skuDetails.value.value?.sku?.let {
                ZendaViaSDK.event("offer_onetime_close_button_clicked", "product_id", it)
            }
        }
    }

    /**
     * Each collector runs only while the activity is at least started and is suspended while it is
     * stopped, so views are never updated in the background.
     */
    private fun initObservers() {
        lifecycleScope.launchWhenStarted {
            viewModel.purchaseStatus.collect { result ->
                if (result is Result.Success) {
                    offerOneTimePagePurchaseBtn.visibility =
                        if (result.data == PurchaseState.PENDING) View.INVISIBLE else View.VISIBLE
                    offerOneTimePagePurchaseBtnPb.visibility =
                        if (result.data == PurchaseState.PENDING) View.VISIBLE else View.GONE
                    if (result.data == PurchaseState.PURCHASED) navigateNext()
                }
            }
        }

        lifecycleScope.launchWhenStarted {
            viewModel.skuDetails.collect { skuDetails ->
                if (skuDetails is Result.Success) {
                    offerOneTimePagePurchaseAmountOneTimeText.text = skuDetails.data.price
                }
            }
        }

        lifecycleScope.launchWhenStarted {
            // The subscription price fills the amount text only while the full-price details are
            // not a Success, so the full price wins whatever the arrival order. If the full price
            // arrives first, the later subscription price is skipped. If the subscription price
            // arrives first, the full price overwrites it.
            viewModel.skuDetailsSubs.collect { skuDetails ->
                if (skuDetails is Result.Success &&
                    viewModel.skuFullPriceDetails.value !is Result.Success) {
                    offerOneTimePagePurchaseAmountText.text = skuDetails.data.price
                }
            }
        }

        lifecycleScope.launchWhenStarted {
            viewModel.skuFullPriceDetails.collect { skuDetails ->
                if (skuDetails is Result.Success) {
                    offerOneTimePagePurchaseAmountText.text = skuDetails.data.price
                }
            }
        }


        lifecycleScope.launchWhenStarted {
            // The close button is disabled while loading. Because navigateNext sets loading to
            // true, a second close tap cannot trigger navigation again.
            viewModel.loadingState.collect { isLoading ->
                offerOneTimePageSwipeToRefresh.isRefreshing = isLoading
                offerOneTimePageCloseBtn.isEnabled = !isLoading
            }
        }

        lifecycleScope.launchWhenStarted {
            viewModel.purchaseBtnEnabled.collect { enabled ->
                offerOneTimePagePurchaseBtn.isEnabled = enabled
            }
        }

        lifecycleScope.launchWhenStarted {
            viewModel.onTimeEnd.collect {
                navigateNext()
            }
        }

        lifecycleScope.launchWhenStarted {
            viewModel.timer.collect { value ->
                offerOneTimePageHeaderSubtitleText.text = value
            }
        }
    }

    private fun initOfferFeaturesAdapter(offerPageLayoutId: String) {
        // An empty id gives "zendavia_item_one_time_feature"; an id "b" gives
        // "zendavia_item_one_time_feature_b".
        val layoutId = "zendavia_item_one_time_feature" +
                if (offerPageLayoutId.isEmpty()) "" else "_$offerPageLayoutId"
        val adapter = OfferFeaturesAdapter(GeneralUtil.getLayoutIdByName(this, layoutId))
        offerOneTimePageFeaturesList.adapter = adapter
        // The feature list is fetched inside a coroutine and submitted to the adapter, so the list
        // can appear after the rest of the page.
        lifecycleScope.launchWhenCreated {
            adapter.submitList(GeneralUtil.getFeatureList(this@OfferOneTimePageActivity))
        }
    }

    /**
     * Setting loading first shows the refresh spinner and blocks the close button during the
     * transition. The splash flag defaults to false when the launching intent lacks the extra.
     */
    private fun navigateNext() {
        viewModel.setLoading(true)
        Router.getInstance(this)
            .closeOfferPageActivity(
                this,
                intent.getBooleanExtra(ARG_FROM_SPLASH_SCREEN, false),
                false
            )
    }

    /**
     * This uses the same suffix rule as the feature item layout, so an empty id selects the base
     * activity layout.
     */
    private fun setLayout(offerOneTimePageLayoutId: String) {
        val layoutId = "zendavia_activity_offer_one_time_page" +
                if (offerOneTimePageLayoutId.isEmpty()) "" else "_$offerOneTimePageLayoutId"
        setContentView(GeneralUtil.getLayoutIdByName(this, layoutId))
    }

    private fun setupViewsInitialState() {
        // Swiping is disabled, so the SwipeRefreshLayout acts only as a loading indicator driven
        // by loadingState.
        offerOneTimePageSwipeToRefresh.isEnabled = false
        // The amount text is struck through because it shows the full or subscription price next
        // to the one-time price.
        BindingAdapters
            .setStrike(offerOneTimePagePurchaseAmountText, enabled = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup runs in one coroutine so the steps keep their order. The layout must be set before
        // views are looked up, and views before listeners and observers use them.
        lifecycleScope.launchWhenCreated {
            val offerOneTimePageLayoutId = DataSourceManager.INSTANCE.getOneTimeLayoutId()
            setLayout(offerOneTimePageLayoutId)
            getViewsReferences()
            setupViewsInitialState()
            initOfferFeaturesAdapter(offerOneTimePageLayoutId)
            initListeners()
            initObservers()
        }

        // The first-offer flag is recorded once the activity reaches the started state.
        lifecycleScope.launchWhenStarted {
            Router.getInstance(this@OfferOneTimePageActivity).setFirstOfferLaunched()
        }
    }

    companion object {
        /**
         * Prefixing the key with the class name keeps it from clashing with extras from other
         * components.
         */
        private val ARG_FROM_SPLASH_SCREEN = OfferOneTimePageActivity::class.java.name + ".ARG_FROM_SPLASH_SCREEN"
        /**
         * Callers pass whether the screen opens from the splash screen, and navigateNext later
         * forwards that value to Router.
         */
        fun getIntent(context: Context, fromSplashActivity: Boolean): Intent {
            val intent = Intent(context, OfferOneTimePageActivity::class.java)
            intent.putExtra(ARG_FROM_SPLASH_SCREEN, fromSplashActivity)
            return intent
        }
    }
}
