/*
 * Drives the one-time offer screen: it loads the discounted product and the full-price product,
 * fills the feature list, mirrors premium status and runs a countdown to the offer's end. Each
 * load runs in its own coroutine in viewModelScope, so the timer and the product lookups proceed
 * concurrently and are cancelled with the view model. The UI observes timer, features,
 * discountedProduct and isPremium, collects onTimeEnd to react when the countdown finishes, and
 * calls onStartTrialClick to start the in-app purchase.
 */
package com.zendavia.jedy_core_sdk.screens.onetimeoffer

import android.app.Activity
import android.app.Application
import android.text.format.DateUtils
import androidx.lifecycle.viewModelScope
import com.zendavia.jedy_core_sdk.screens.BaseOfferViewModel
import com.zendavia.jedy_core_sdk.screens.premium.getFeatureList
import com.zendavia.sdk.features.analytics.JedyAnalytics
import com.zendavia.sdk.features.billing.BillingService
import com.zendavia.sdk.features.billing.cache.BillingCache
import com.zendavia.sdk.features.billing.model.product.ProductModel
import com.zendavia.sdk.features.data.data.loadData
import com.zendavia.sdk.features.data.models.OfferFeature
import com.zendavia.sdk.features.data.source.purchase.PurchaseDataSource
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

@OptIn(ExperimentalTime::class)
class OneTimeOfferViewModel(
	private val purchaseDataSource: PurchaseDataSource,
	private val billingCache: BillingCache,
	private val application: Application,
	private val billingService: BillingService,
	jedyAnalytics: JedyAnalytics,
) :
	BaseOfferViewModel(jedyAnalytics = jedyAnalytics, application = application) {
	
	private val _timer = MutableStateFlow<String?>(null)
	
	val timer = _timer.asStateFlow()
	
	/**
	 * A default Channel has no buffer, so the send in startTimer suspends until a collector of
	 * onTimeEnd takes the signal, and each signal reaches one collector only.
	 */
	private val _onTimeEnd = Channel<Unit>()
	val onTimeEnd = _onTimeEnd.receiveAsFlow()
	
	private val _features = MutableStateFlow(persistentListOf<OfferFeature>())
	val features = _features.asStateFlow()
	
	private val _discountedProduct = MutableStateFlow<ProductModel?>(null)
	val discountedProduct = _discountedProduct.asStateFlow()
	
	/**
	 * Starts as false and then follows every value that the billing cache's premium flow emits.
	 */
	val isPremium: StateFlow<Boolean> = loadData<Boolean>(
		initValue = false,
		loadNewData = {
			billingCache.premiumFlow().collect { emit(it) }
		})
	
	/**
	 * Separate launches keep a slow SKU or product lookup from holding back the timer, while
	 * loadFeatures needs no suspension and runs directly.
	 */
	init {
		viewModelScope.launch {
			startTimer()
		}
		
		viewModelScope.launch {
			val sku = purchaseDataSource.getFullPriceSku()
			loadProduct(sku)
		}
		
		viewModelScope.launch {
			loadDiscountedProduct()
		}
		
		loadFeatures()
	}
	
	private suspend fun loadDiscountedProduct() {
		setLoading()
		// The finally block clears the loading state even when the product lookup throws.
		try {
			_discountedProduct.value = billingService.findProductById(purchaseDataSource.getOnetimeDefaultSku())
		} finally {
			setNotLoading()
		}
	}
	
	// Counts down once a second until the offer end time, then signals onTimeEnd.
	private suspend fun startTimer() {
		// With no end time the method returns at once, so timer stays null and onTimeEnd never
		// fires.
		val endTime = purchaseDataSource.getOfferOneTimeEndTime() ?: return
		
		var currentTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
		while(currentTime < endTime) {
			
			// The local time advances by one second on each pass rather than re-reading the clock.
			// Because of this, the loop runs about one pass per second of time remaining.
			currentTime = currentTime
				.toInstant(TimeZone.currentSystemDefault())
				.plus(1, DateTimeUnit.SECOND)
				.toLocalDateTime(TimeZone.currentSystemDefault())
			
			val timeLeft = endTime.toInstant(TimeZone.currentSystemDefault()) - currentTime.toInstant(TimeZone.currentSystemDefault())
			
			// For example, with 90 seconds left, the first pass leaves 89 seconds, which is shown
			// as "01:29".
			_timer.emit(DateUtils.formatElapsedTime(timeLeft.inWholeSeconds))
			
			delay(1.seconds)
		}
		
		// This line is also reached at once when the end time has already passed.
		_onTimeEnd.send(Unit)
	}
	
	private fun loadFeatures() {
		_features.value = getFeatureList(application).toPersistentList()
	}
	
	fun onStartTrialClick(
		activity: Activity,
		onBillingNotAvailable: () -> Unit = {},
		onProductNotAvailable: () -> Unit = {},
	) {
		viewModelScope.launch {
			val inAppPurchaseSkuName = purchaseDataSource.getInAppPurchaseSkuName()
			jedyAnalytics.logEvent("offer_free_trail_button_clicked", "product_id", inAppPurchaseSkuName)
			
			// When the billing client is not ready, the method only reconnects and returns without
			// starting the purchase flow, so the user must tap again.
			if(billingService.isBillingClientNotReady()) {
				billingService.restartConnection()
				return@launch
			}

			setLoading()
			try {
				billingService.launchBillingFlow(
					activity = activity,
					productId = purchaseDataSource.getOnetimeDefaultSku(),
					productType = "inapp",
					onBillingNotAvailable = onBillingNotAvailable,
					onSuccess = {
						jedyAnalytics.logEvent("in_app_purchase", "sku", inAppPurchaseSkuName)
					},
					onProductNotAvailable = onProductNotAvailable
				)
				setNotLoading()
			} catch (exception: Exception) {
				exception.printStackTrace()
				setNotLoading()
			}
		}
	}
}
