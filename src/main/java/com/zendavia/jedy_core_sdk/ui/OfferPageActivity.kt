/*
 * Shows a purchase offer screen for a single product, then either starts the purchase or leaves
 * the screen. onCreate puts all setup in one coroutine. That coroutine reads a layout suffix,
 * inflates the matching layout and binds the views. After that it sets up links, button
 * visibility, the features list, listeners and flow collectors, in that order, because each later
 * step uses the bound views. Flows from the view model drive the screen: product details fill in
 * the description and button label, purchase status swaps the button for a spinner, and loading
 * state disables the exit buttons. Every exit goes through navigateNext, which lets Router choose
 * the destination from the intent flags.
 */
package com.zendavia.jedy_core_sdk.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.Router
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.ClickableLink
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.purchases.InAppPurchaseManager
import com.zendavia.jedy_core_sdk.providers.purchases.PurchaseState
import com.zendavia.jedy_core_sdk.providers.purchases.SubscriptionPeriod
import com.zendavia.jedy_core_sdk.ui.adapter.OfferFeaturesAdapter
import com.zendavia.jedy_core_sdk.utils.GeneralUtil
import kotlinx.coroutines.launch
import org.threeten.bp.Period

class OfferPageActivity : AppCompatActivity() {

    companion object {
        /**
         * The keys start with the class name, which keeps them apart from extras that other
         * components put on an intent.
         */
        val ARG_FIRST_LAUNCH = OfferPageActivity::class.java.name + ".ARG_FIRST_LAUNCH"
        private val ARG_FROM_SPLASH_SCREEN = OfferPageActivity::class.java.name + ".ARG_FROM_SPLASH_SCREEN"
        private val ARG_MANUAL_START = OfferPageActivity::class.java.name + ".ARG_MANUAL_START"
        /**
         * Stores each of the three flags as a boolean extra. The code that reads them falls back
         * to false when an extra is missing.
         */
        fun getIntent(
            context: Context,
            firstLaunch: Boolean,
            fromSplashActivity: Boolean,
            manualStart: Boolean,
        ): Intent {
            return Intent(context, OfferPageActivity::class.java).apply {
                putExtra(ARG_FIRST_LAUNCH, firstLaunch)
                putExtra(ARG_FROM_SPLASH_SCREEN, fromSplashActivity)
                putExtra(ARG_MANUAL_START, manualStart)
            }
        }

        fun openOfferPage(
            activity: Activity,
        ) {
            // Opens the screen as a manual start that is neither a first launch nor from the
            // splash screen. So setupViewsInitialState hides the limited-version button unless the
            // data source asks to always show it.
            val intent = getIntent(activity, false, false, true)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun getDescriptionText(
            context: Context,
            skuDetails: SkuDetails?,
        ): CharSequence? {

            // Returns null when skuDetails is null or its type is neither SUBS nor INAPP. Inside
            // the SUBS branch, skuDetails is smart-cast to non-null because matching a non-null
            // constant means the safe call did not return null.
            return when (skuDetails?.type) {

                BillingClient.SkuType.SUBS -> {
                    // The subscription period string must equal the key of one SubscriptionPeriod
                    // value. If none matches, first throws NoSuchElementException.
                    val period = SubscriptionPeriod.values().first {
                        it.key == skuDetails.subscriptionPeriod
                    }
                    // The when covers every enum value, so it needs no else branch. Multi-unit
                    // periods fill the two-placeholder string with a count and a plural word, e.g.
                    // PER_THREE_MONTHS gives "3" and the months text.
                    val periodText = when (period) {
                        SubscriptionPeriod.PER_WEEK -> context.getString(R.string.jedy_apps_sdk_offer_page_week_text)
                        SubscriptionPeriod.PER_FOUR_WEEKS -> context.getString(
                            R.string.jedy_apps_sdk_ph_2_spaced,
                            "4",
                            context.getString(R.string.jedy_apps_sdk_offer_page_weeks_text)
                        )
                        SubscriptionPeriod.PER_MONTH -> context.getString(R.string.jedy_apps_sdk_offer_page_month_text)
                        SubscriptionPeriod.PER_THREE_MONTHS -> context.getString(
                            R.string.jedy_apps_sdk_ph_2_spaced,
                            "3",
                            context.getString(R.string.jedy_apps_sdk_offer_page_months_text)
                        )
                        SubscriptionPeriod.PER_SIX_MONTHS -> context.getString(
                            R.string.jedy_apps_sdk_ph_2_spaced,
                            "6",
                            context.getString(R.string.jedy_apps_sdk_offer_page_months_text)
                        )
                        SubscriptionPeriod.PER_YEAR -> context.getString(R.string.jedy_apps_sdk_offer_page_year_text)
                    }
                    // An empty freeTrialPeriod means the product has no trial, so the shorter
                    // no-trial string is used.
                    val descriptionText = if (skuDetails.freeTrialPeriod.isEmpty()) {
                        context.getString(
                            R.string.jedy_apps_sdk_offer_page_subscription_info_no_trial_text,
                            skuDetails.price,
                            periodText,
                        )
                    } else {
                        // Period.parse reads an ISO-8601 period, and only its days field is shown.
                        // For example, "P7D" gives "7", and "P1W" also gives "7" because weeks are
                        // turned into days.
                        context.getString(
                            R.string.jedy_apps_sdk_offer_page_subscription_info_text,
                            Period.parse(skuDetails.freeTrialPeriod).days.toString(),
                            context.getString(R.string.jedy_apps_sdk_offer_page_subscription_info_text_1),
                            skuDetails.price,
                            periodText,
                            context.getString(R.string.jedy_apps_sdk_offer_page_subscription_info_text_2)
                        )
                    }
                    descriptionText
                }
                // One-time products show the price and the description joined by the slash format
                // string, with the description part in bold.
                BillingClient.SkuType.INAPP -> {
                    val descText = context.getString(R.string.jedy_apps_sdk_offer_one_time_page_desc_text)
                    GeneralUtil.boldTextPart(
                        context.getString(R.string.jedy_apps_sdk_ph_2_spaced_slash, skuDetails.price, descText),
                        descText
                    )
                }
                else -> {
                    null
                }
            }
        }
    }

    /**
     * The viewModels delegate ties the view model to this activity, and it is created lazily the
     * first time it is used.
     */
    private val viewModel by viewModels<OfferPageViewModel>()

    /**
     * The lateinit view fields are set only in getViewsReferences. Reading one earlier throws
     * UninitializedPropertyAccessException, so listeners and observers are set up after that call.
     */
    lateinit var offerPageSwipeToRefresh: SwipeRefreshLayout
    lateinit var offerPageCloseBtn: ImageButton
    lateinit var offerPagePurchaseBtn: Button
    lateinit var offerPagePurchaseBtnPb: ProgressBar
    lateinit var offerPageTryLimitedVersionBtn: TextView
    private lateinit var offerPageTermsPrivacyAgreeText: TextView
    lateinit var offerPagePurchaseDescriptionText: TextView
    lateinit var offerPageSubscriptionAutoRenewText: TextView
    private lateinit var offerPageFeaturesList: RecyclerView

    /**
     * Views are looked up in whichever layout setLayout inflated, so every layout variant must
     * contain all of these ids.
     */
    private fun getViewsReferences() {
        offerPageSwipeToRefresh = findViewById(R.id.offer_page_swipe_to_refresh)
        offerPageCloseBtn = findViewById(R.id.offer_page_close_btn)
        offerPagePurchaseBtn = findViewById(R.id.offer_page_purchase_btn)
        offerPagePurchaseBtnPb = findViewById(R.id.offer_page_purchase_btn_pb)
        offerPageTryLimitedVersionBtn = findViewById(R.id.offer_page_try_limited_version_btn)
        offerPageTermsPrivacyAgreeText = findViewById(R.id.offer_page_terms_privacy_agree_text)
        offerPagePurchaseDescriptionText = findViewById(R.id.offer_page_purchase_description_text)
        offerPageSubscriptionAutoRenewText = findViewById(R.id.offer_page_subscription_auto_renew_text)
        offerPageFeaturesList = findViewById(R.id.offer_page_features_list)
    }

    private fun initListeners() {
        // The click does something only when product details have loaded successfully. The
        // analytics event is sent right after the billing flow starts.
        offerPagePurchaseBtn.setOnClickListener {
            val skuDetails = viewModel.skuDetails.value
            if (skuDetails is Result.Success) {
                InAppPurchaseManager.purchase(this, skuDetails.data)
                val productId = skuDetails.data.sku
                ZendaViaSDK.event("offer_free_trail_button_clicked", "product_id", productId)
            }
        }
        // Leaves the screen first, then records through Router that the first offer has been
        // shown. Because launchWhenStarted is bound to the lifecycle, it is suspended while the
        // activity is below STARTED and cancelled on destroy.
        offerPageTryLimitedVersionBtn.setOnClickListener() {
            navigateNext()
            lifecycleScope.launchWhenStarted {
                Router.getInstance(this@OfferPageActivity).setFirstOfferLaunched()
            }
            // The outer value is the flow's current Result and the inner value comes from Result.
            // The event is sent only when this yields a product id.
            val productId = viewModel.skuDetails.value.value?.sku
            if (productId != null) {
                ZendaViaSDK.event("offer_limited_version_button_clicked", "product_id", productId)
            }
        }
        // Does the same as the limited-version button but does not record that the first offer was
        // shown.
        offerPageCloseBtn.setOnClickListener {
            navigateNext()
            val productId = viewModel.skuDetails.value.value?.sku
            if (productId != null) {
                ZendaViaSDK.event("offer_close_button_clicked", "product_id", productId)
            }
        }
    }

    private fun initObservers() {
        // Each collect suspends for as long as its flow stays active, so each of the four flows
        // needs its own coroutine.
        lifecycleScope.launchWhenStarted {
            viewModel.purchaseStatus.collect { state ->
                when (state) {
                    is Result.Success -> {
                        // PENDING makes the button INVISIBLE rather than GONE, so it keeps its
                        // space in the layout while the spinner is shown.
                        offerPagePurchaseBtn.visibility = if (state.data == PurchaseState.PENDING) {
                            View.INVISIBLE
                        } else View.VISIBLE

                        offerPagePurchaseBtnPb.visibility = if (state.data == PurchaseState.PENDING) {
                            View.VISIBLE
                        } else View.GONE

                        // PURCHASED leaves the screen. Every other success state only restores the
                        // button and hides the spinner.
                        if (state.data == PurchaseState.PURCHASED) {
                            navigateNext()
                        }
                    }
                    else -> {}
                }
            }
        }
        lifecycleScope.launchWhenStarted {
            viewModel.skuDetails.collect { data ->
                when (data) {
                    is Result.Success -> {
                        // The product type picks the button label and decides whether the
                        // auto-renew text is visible.
                        val isSubscription = BillingClient.SkuType.SUBS == data.data.type
                        offerPagePurchaseDescriptionText.text = getDescriptionText(this@OfferPageActivity, data.data)
                        offerPageSubscriptionAutoRenewText.visibility = if (isSubscription) View.VISIBLE else View.GONE
                        offerPagePurchaseBtn.text = getString(
                            if (isSubscription) R.string.jedy_apps_sdk_offer_page_free_trial_btn_text
                            else R.string.jedy_apps_sdk_offer_one_time_page_purchase_btn_text
                        )
                    }
                    else -> {}
                }
            }
        }
        lifecycleScope.launchWhenStarted {
            // navigateNext sets loading to true, so after the first exit both exit buttons are
            // disabled. The purchase button's enabled state comes from its own flow.
            viewModel.loadingState.collect { isLoading ->
                offerPageSwipeToRefresh.isRefreshing = isLoading
                offerPageCloseBtn.isEnabled = !isLoading
                offerPageTryLimitedVersionBtn.isEnabled = !isLoading
            }
        }
        lifecycleScope.launchWhenStarted {
            viewModel.purchaseBtnEnabled.collect { isEnabled ->
                offerPagePurchaseBtn.isEnabled = isEnabled
            }
        }
    }

    /**
     * An empty layout id selects the default item layout. Any other value is appended as a suffix,
     * e.g. "x" gives "zendavia_item_offer_feature_x". That resource must exist under the same
     * suffix as the page layout.
     */
    private fun initOfferFeaturesAdapter(offerPageLayoutId: String) {
        // The item layout resource is found by name at runtime, following the suffix rule in the
        // comment above.
        val adapter = OfferFeaturesAdapter(
            layoutResId = GeneralUtil.getLayoutIdByName(
                this, if (offerPageLayoutId.isEmpty()) {
                    "zendavia_item_offer_feature"
                } else "zendavia_item_offer_feature_$offerPageLayoutId"
            )
        )
        offerPageFeaturesList.adapter = adapter
        // The feature list is loaded in a lifecycle coroutine and sent to the adapter through
        // submitList.
        lifecycleScope.launchWhenCreated {
            adapter.submitList(GeneralUtil.getFeatureList(this@OfferPageActivity))
        }
    }

    /**
     * Turns loading on before routing, so the spinner shows and the exit buttons are disabled.
     * Both intent flags default to false. The purchase observer also calls this method once a
     * purchase completes.
     */
    fun navigateNext() {
        viewModel.setLoading(true)
        Router.getInstance(this@OfferPageActivity)
            .closeOfferPageActivity(
                this@OfferPageActivity,
                intent.getBooleanExtra(ARG_FROM_SPLASH_SCREEN, false),
                intent.getBooleanExtra(ARG_MANUAL_START, false),
            )
    }

    /**
     * Turns the cancel-anytime phrase inside the auto-renew text into a clickable link.
     */
    private fun setCancelAnyTimeLink() {
        lifecycleScope.launchWhenCreated {
            GeneralUtil.setLinkInTheText(
                textView = offerPageSubscriptionAutoRenewText,
                text = getString(R.string.jedy_apps_sdk_offer_page_subscription_auto_renew_text),
                ClickableLink(getString(R.string.jedy_apps_sdk_offer_page_cancel_anytime), "https://support.google.com/googleplay/answer/7018481")
            )
        }
    }

    /**
     * The same suffix rule as the feature items: an empty id uses "zendavia_activity_offer_page".
     */
    private fun setLayout(offerPageLayoutId: String) {
        setContentView(
            GeneralUtil.getLayoutIdByName(
                this, if (offerPageLayoutId.isEmpty()) {
                    "zendavia_activity_offer_page"
                } else "zendavia_activity_offer_page_$offerPageLayoutId"
            )
        )
        updateStatusBarColor()
    }

    private fun setPrivacyPolicyAndTermsLinks() {
        lifecycleScope.launchWhenCreated {
            // Makes the terms and privacy phrases clickable, using the URLs the data source
            // provides.
            GeneralUtil.setLinkInTheText(
                textView = offerPageTermsPrivacyAgreeText,
                text = getString(R.string.jedy_apps_sdk_offer_page_terms_privacy_agree_text),
                ClickableLink(getString(R.string.jedy_apps_sdk_offer_page_terms_text), DataSourceManager.INSTANCE.getTermsConditionsUrl().orEmpty()),
                ClickableLink(getString(R.string.jedy_apps_sdk_offer_page_privacy_text), DataSourceManager.INSTANCE.getPrivacyPolicyUrl())
            )
        }
    }

    private fun setupViewsInitialState() {
        // Swipe gestures are turned off, so the layout only works as a loading indicator through
        // isRefreshing.
        offerPageSwipeToRefresh.isEnabled = false
        lifecycleScope.launch {
            // repeatOnLifecycle runs the block again each time the activity reaches STARTED,
            // reading the data-source setting again each time. Visibility is only ever set to GONE
            // here and never restored.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val isAlwaysShowTryLimitedVersionButton = DataSourceManager.INSTANCE.isAlwaysShowTryLimitedVersionButton()
                // For example, openOfferPage passes false here. With always-show off, the
                // limited-version button is hidden and the close button stays.
                val firstLaunch = intent.getBooleanExtra(ARG_FIRST_LAUNCH, false)
                // Only one of the limited-version and close buttons stays visible
                if (!firstLaunch && !isAlwaysShowTryLimitedVersionButton) {
                    offerPageTryLimitedVersionBtn.visibility = View.GONE
                } else {
                    offerPageCloseBtn.visibility = View.GONE
                }
            }
        }
    }

    private fun updateStatusBarColor() {
        val typedValue = TypedValue()
        // With resolveRefs set to true, typedValue.data holds the final color value, not a
        // reference. setLayout runs this after setContentView.
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true)
        val colorPrimaryDark = typedValue.data
        window.statusBarColor = colorPrimaryDark
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout suffix is read from DataSourceManager inside this coroutine, so the content
        // view is set here and not directly in onCreate. The calls below depend on this order:
        // views are bound before anything uses them.
        lifecycleScope.launchWhenCreated {
            val offerPageLayoutId = DataSourceManager.INSTANCE.getOfferPageLayoutId()

            setLayout(offerPageLayoutId)
            getViewsReferences()
            setPrivacyPolicyAndTermsLinks()
            setCancelAnyTimeLink()
            setupViewsInitialState()
            initOfferFeaturesAdapter(offerPageLayoutId)
            initListeners()
            initObservers()
        }
    }

}
