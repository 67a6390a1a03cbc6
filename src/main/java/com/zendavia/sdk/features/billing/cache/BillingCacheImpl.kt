package com.zendavia.sdk.features.billing.cache

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import com.zendavia.sdk.features.billing.getInAppProductIdTypeModels
import com.zendavia.sdk.features.billing.getSubsProductIdTypeModels
import com.zendavia.sdk.features.data.source.purchase.PurchaseDataSource
import com.zendavia.sdk.features.shared.JedyShared
import com.zendavia.sdk.features.shared.datastore.booleanValueFor
import com.zendavia.sdk.features.shared.datastore.removeValueFor
import com.zendavia.sdk.features.shared.datastore.updateBooleanValueFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import timber.log.Timber

/**
 * Caches premium status as one boolean preference per product, with the product id itself as the
 * key name, and every write path ends by signalling shouldEvaluatePremium so that premiumFlow
 * recomputes.
 */
class BillingCacheImpl(
    private val dataStore: DataStore<Preferences> = JedyShared.settingsDataStore,
    private val purchaseDataSource: PurchaseDataSource = PurchaseDataSource.create(),
) : BillingCache {

    /**
     * With no replay or buffer, an emit made while nothing collects premiumFlow is dropped, so
     * collectors only react to changes made during collection.
     */
    private val shouldEvaluatePremium = MutableSharedFlow<Boolean>()

    /**
     * Subscription ids come first, then in-app ids, with no de-duplication, so an id present in
     * both lists is checked or cleared twice.
     */
    private suspend fun allProductsOverTime(): List<String> {
        val subs = getSubsProductIdTypeModels(purchaseDataSource).map {
            it.productId
        }
        val inApps = getInAppProductIdTypeModels(purchaseDataSource).map {
            it.productId
        }
        return subs + inApps
    }

    /**
     * A missing key reads as false, and first() takes the current snapshot instead of observing
     * later changes.
     */
    override suspend fun isPremiumPresentForProduct(productId: String): Boolean =
        dataStore.booleanValueFor(key = PreferencesKeys.booleanKey(productId), false).first()

    /**
     * Evaluation is triggered only after every write has finished, so listeners never see a
     * partially applied list.
     */
    override suspend fun applyPremiumForProducts(products: List<String>) {
        products.forEach {
            applyPremiumForProduct(it)
        }
        triggerPremiumEvaluation()
        Timber.d("applyPremiumForProducts $products")
    }

    override suspend fun removePremiumForProducts(products: List<String>) {
        products.forEach {
            // The key is removed rather than set to false, and reads default to false, so both
            // states mean not premium.
            dataStore.removeValueFor(key = PreferencesKeys.booleanKey(it))
        }
        triggerPremiumEvaluation()
        Timber.d("removePremiumForProducts $products")
    }

    override suspend fun removeAllPremiumForProducts() {
        // Only ids currently reported by purchaseDataSource are cleared, so keys for other ids
        // remain stored.
        allProductsOverTime().forEach {
            dataStore.removeValueFor(key = PreferencesKeys.booleanKey(it))
        }
        triggerPremiumEvaluation()
        Timber.d("removeAllPremiumForProducts")
    }

    private suspend fun triggerPremiumEvaluation() {
        shouldEvaluatePremium.emit(true)
    }
    override suspend fun isPremium(): Boolean {
        // any stops at the first stored true, and an empty product list yields false.
        val isPremium =  allProductsOverTime().any {
            isPremiumPresentForProduct(it)
        }
        Timber.d("isPremium $isPremium")
        return isPremium
    }

    override fun premiumFlow(): Flow<Boolean> {
        // Initial value, then re-evaluated whenever the cached products change
        return merge(
            flow {
                emit(isPremium())
            },
            shouldEvaluatePremium.flatMapLatest {
                flow {
                    emit(isPremium())
                }
            }
        )
    }

    override suspend fun premiumStateFlow(coroutineScope: CoroutineScope): StateFlow<Boolean> {
        // This suspends until the first isPremium result exists, then keeps the state shared in
        // the given scope.
        return premiumFlow().stateIn(coroutineScope)
    }

    private suspend fun applyPremiumForProduct(product: String) {
        dataStore.updateBooleanValueFor(key = PreferencesKeys.booleanKey(product), value = true)
    }
}
