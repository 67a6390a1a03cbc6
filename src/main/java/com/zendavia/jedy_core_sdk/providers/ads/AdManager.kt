package com.zendavia.jedy_core_sdk.providers.ads

import android.app.Application
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.Result
import com.zendavia.jedy_core_sdk.providers.ads.admob.AdMobAdProvider
import com.zendavia.jedy_core_sdk.providers.ads.requests.BannerRequest
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Singleton class that serves as a manager for handling ads. It performs common tasks
 * and delegates ad-specific work to the corresponding provider.
 */
object AdManager: IAdManager {

    // Logging
    const val TAG_AD_MANAGER_LOG = "JedySDK-Ads"
    private const val TAG = "AdManager"
    private const val ILLEGAL_STATE_EXCEPTION_MSG =
        "Manager was not initialized. Please call AdManager.init() method in your Application class"


    // Ad provider is responsible for work with ad sdk which was used in Sdk Config
    private var adProvider: BaseAdProvider? = null

    /**
     * Method initializes AdProvider according the configuration in Sdk Config
     * @param application SDK must have access to the application object
     */
    internal fun init(application: Application) {

        // The when covers AdProviderType.ADMOB only; the provider stays null for any other type.
        when (DataSourceManager.INSTANCE.adProviderType) {
            AdProviderType.ADMOB -> adProvider = AdMobAdProvider(application, DataSourceManager.INSTANCE)
        }
    }

    /**
     * This method must be called before accessing ad methods.
     * It manages GDPR requests and fetches the consent result. After successful retrieval of the consent result,
     * ads can be requested.
     * If the manager was not initialized yet, it is initialized here before the consent is requested.
     *
     * @param activity The current activity, used to show the consent window.
     */
    fun requestConsentAndLoadAds(
        activity: AppCompatActivity,
        onConsentRequestedCallback: (() -> Unit)? = null
    ) {
        // The ?: branch runs only when adProvider is null, because the block returns Unit and
        // never null.
        adProvider?.requestPrivacyConsent(activity) {
            onConsentRequestedCallback?.invoke()
        } ?: run {
            init(activity.application)
            requestConsentAndLoadAds(activity, onConsentRequestedCallback)
        }
    }

    /**
     * Unlike createAndShowBanner and showInterstitial, these getters throw before init instead of
     * just logging.
     */
    override val interstitialAdOnClose: SharedFlow<Unit> get() = adProvider?.interstitialAdOnClose
        ?: throw IllegalStateException(ILLEGAL_STATE_EXCEPTION_MSG)

    override val interstitialAdStatus: StateFlow<Result<Unit>> get() = adProvider?.interstitialAdStatus
        ?: throw IllegalStateException(ILLEGAL_STATE_EXCEPTION_MSG)

    override val nativeAdStatus: StateFlow<Result<Unit>> get() = adProvider?.nativeAdStatus
        ?: throw IllegalStateException(ILLEGAL_STATE_EXCEPTION_MSG)

    override fun createAndShowBanner(lifecycleOwner: LifecycleOwner, bannerRequest: BannerRequest) {
        adProvider?.createAndShowBanner(lifecycleOwner, bannerRequest) ?: run {
            managerWasNotInitialized()
        }
    }

    override fun showInterstitial(activity: AppCompatActivity, ignoreCappingMinutes: Boolean) {
        // ignoreCappingMinutes is not passed on to the provider.
        adProvider?.showInterstitial(activity) ?: run {
            managerWasNotInitialized()
        }
    }

    /**
     * Calls made before init are dropped after logging, so no ad is shown and no exception reaches
     * the caller.
     */
    private fun managerWasNotInitialized() {
        Log.e(TAG, ILLEGAL_STATE_EXCEPTION_MSG)
    }
}
