/*
 * Resolves SDK settings and stored user state from one object. Each setting is first requested
 * from RemoteConfig and, when that fetch gives null, read from the JAProperties local properties,
 * where a string is turned into an Int with toInt or into a Boolean by comparing with "true".
 * Launch times, counters, flags, rating and user status live in the store returned by
 * getZendaViaPreferences: reads take one snapshot and writes copy the stored object with one field
 * changed. init must run before INSTANCE is read. Until setHomeActivityLaunched has run, several
 * counter updates are ignored.
 */
package com.zendavia.jedy_core_sdk.data

import android.app.Application
import com.zendavia.jedy_core_sdk.data.models.AppLaunchRoutMode
import com.zendavia.jedy_core_sdk.data.models.DisplayRateUsMode
import com.zendavia.jedy_core_sdk.data.models.ExitDialogMode
import com.zendavia.jedy_core_sdk.data.models.HappyMomentMode
import com.zendavia.jedy_core_sdk.data.models.PropertyKey
import com.zendavia.jedy_core_sdk.data.models.UserRating
import com.zendavia.jedy_core_sdk.data.models.UserStatus
import com.zendavia.jedy_core_sdk.data.sources.local.JAProperties
import com.zendavia.jedy_core_sdk.data.sources.local.datastore.getZendaViaPreferences
import com.zendavia.jedy_core_sdk.data.sources.remote.RemoteConfig
import com.zendavia.jedy_core_sdk.providers.ads.AdProviderType
import com.zendavia.jedy_core_sdk.providers.analytics.AnalyticsAgent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.take
import org.threeten.bp.LocalDateTime

/**
 * The private constructor means instances come only from init, which holds the Application used to
 * build both sources and to reach the preferences store.
 */
class DataSourceManager private constructor(private val application: Application): IDataSourceManager {
    companion object {
        private const val TAG = "DataSourceManager"

        @Volatile
        lateinit var INSTANCE: DataSourceManager

        fun init(application: Application) {
            INSTANCE = DataSourceManager(application)
        }
    }

    /**
     * Both sources are obtained once per instance and reused by every getter below.
     */
    private val localProperties = JAProperties.getInstance(application)
    private val remoteConfig = RemoteConfig.getInstance(application)


    override suspend fun isShowOnResume(): Boolean {
        // A remote value wins even when it is false. The local fallback is a case-sensitive match,
        // so a stored "True" reads as false.
        return remoteConfig.fetch(PropertyKey.SHOW_ON_RESUME) ?: (localProperties.getProperty(
            PropertyKey.SHOW_ON_RESUME) == "true")
    }

    override suspend fun getAppFirstLaunchTime(): LocalDateTime? {
        return getLocalPreferences().appFirstLaunchTime
    }

    override suspend fun getDisplayOfferOnResume(): Int {
        // toInt throws NumberFormatException when the local value is not a plain integer, such as
        // "3.5" or an empty value. The same holds for every local Int fallback in this class.
        return remoteConfig.fetch(PropertyKey.DISPLAY_OFFER_ON_RESUME) ?: localProperties.getProperty(
            PropertyKey.DISPLAY_OFFER_ON_RESUME).toInt()
    }

    /**
     * Only the local properties are read, so the remote config cannot change this value.
     */
    override fun getHomeActivityClassName(): String {
        return localProperties.getProperty(PropertyKey.HOME_ACTIVITY_CLASS_NAME)
    }


    override suspend fun getInterstitialCapping(): Int {
        return remoteConfig.fetch(PropertyKey.INTERSTITIAL_CAPPING) ?: localProperties.getProperty(
            PropertyKey.INTERSTITIAL_CAPPING).toInt()
    }

    /**
     * This is null until updateInterstitialLastTimeShown has stored a time.
     */
    override suspend fun getInterstitialLastTimeShown(): LocalDateTime? {
        return getLocalPreferences().interstitialLastTimeShown
    }

    override suspend fun updateInterstitialLastTimeShown(localDateTime: LocalDateTime) {
        // updateData receives the current stored object, and copy changes only
        // interstitialLastTimeShown, so every other stored field keeps its value.
        application.getZendaViaPreferences().updateData {
            it.copy(interstitialLastTimeShown = localDateTime)
        }
    }


    /**
     * The type argument of fetch is taken from the declared String result here.
     * getDisplayRateUsMode and the other mode getters name Int explicitly because modeKey has no
     * declared type.
     */
    override suspend fun getAdUnitBanner(): String =
        remoteConfig.fetch(PropertyKey.AD_UNIT_BANNER) ?:
        localProperties.getProperty(PropertyKey.AD_UNIT_BANNER)

    override suspend fun getAdUnitInterstitial(): String =
        remoteConfig.fetch(PropertyKey.AD_UNIT_INTERSTITIAL) ?:
        localProperties.getProperty(PropertyKey.AD_UNIT_INTERSTITIAL)

    override suspend fun getNativeAdUnit(): String =
        remoteConfig.fetch(PropertyKey.AD_UNIT_NATIVE) ?:
        localProperties.getProperty(PropertyKey.AD_UNIT_NATIVE)

    override suspend fun isInterstitialReadyOnly(): Boolean =
        remoteConfig.fetch(PropertyKey.INTERSTITIAL_LAUNCH_READY_ONLY)  ?:
        (localProperties.getProperty(PropertyKey.INTERSTITIAL_LAUNCH_READY_ONLY) == "true")

    override val adProviderType: AdProviderType get() {
        // uppercase lets a value such as "x" match a constant named X. A name that matches no
        // constant makes valueOf throw IllegalArgumentException, unlike getAnalyticsAgents, which
        // drops such names.
        return AdProviderType.valueOf(localProperties.getProperty(PropertyKey.AD_PROVIDER).uppercase())
    }

    override fun getAnalyticsAgents(): List<AnalyticsAgent> {
        // The parts are not trimmed, so in "a, b" the part " b" keeps its space and is dropped by
        // the catch. An empty property splits into one empty part, which also fails, giving an
        // empty list.
        return localProperties.getProperty(PropertyKey.ANALYTICS_PROVIDERS).split(",").mapNotNull {
            try {
                AnalyticsAgent.valueOf(it.uppercase())
            } catch (ex: IllegalArgumentException) {
                null
            }
        }
    }

    override suspend fun isHomeActivityLaunched(): Boolean {
        return getLocalPreferences().homeActivityLaunched
    }

    override suspend fun setHomeActivityLaunched() {
        // Nothing here sets the flag back to false. It opens the gate checked by the counter
        // updates below.
        application.getZendaViaPreferences().updateData {
            it.copy(homeActivityLaunched = true)
        }
    }

    override suspend fun setAppFirstLaunchTime(time: LocalDateTime) {
        application.getZendaViaPreferences().updateData {
            it.copy(appFirstLaunchTime = time)
        }
    }

    /**
     * This writes the same field as setAppFirstLaunchTime. Neither method checks whether a time
     * was already stored, so each call overwrites it.
     */
    override suspend fun updateAppFirstLaunchTime(localDateTime: LocalDateTime) {
        application.getZendaViaPreferences().updateData {
            it.copy(appFirstLaunchTime = localDateTime)
        }
    }

    override suspend fun getFullPriceSku(): String =
        remoteConfig.fetch(PropertyKey.FULL_PRICE_SKU) ?:
        localProperties.getProperty(PropertyKey.FULL_PRICE_SKU)

    override suspend fun getInAppPurchaseSkuName(): String =
        remoteConfig.fetch(PropertyKey.DEFAULT_SKU) ?: localProperties.getProperty(PropertyKey.DEFAULT_SKU)

    override suspend fun getOfferPageLayoutId(): String = remoteConfig.fetch(PropertyKey.OFFER_PAGE_LAYOUT_ID) ?:
        localProperties.getProperty(PropertyKey.OFFER_PAGE_LAYOUT_ID)

    override suspend fun getOneTimeLayoutId(): String = remoteConfig.fetch(PropertyKey.ONE_TIME_LAYOUT_ID) ?:
    localProperties.getProperty(PropertyKey.ONE_TIME_LAYOUT_ID)

    /**
     * Unlike most getters in this class, this and getTermsConditionsUrl read only the local
     * properties.
     */
    override suspend fun getPrivacyPolicyUrl(): String = localProperties.getProperty(PropertyKey.PRIVACY_POLICY_URL)

    override suspend fun getTermsConditionsUrl(): String? = localProperties.getProperty(PropertyKey.TERMS_CONDITIONS_URL)

    override suspend fun getSupportEmail(): String = remoteConfig.fetch(PropertyKey.SUPPORT_EMAIL) ?:
        localProperties.getProperty(
        PropertyKey.SUPPORT_EMAIL)


    override suspend fun getOfferPageLaunchCountDayThree(): Int = getLocalPreferences().offerPageLaunchCountDayThree

    override suspend fun getOfferPageLaunchCountDayTwo(): Int = getLocalPreferences().offerPageLaunchCountDayTwo

    override suspend fun getOfferPageLaunchCountDayOne(): Int = getLocalPreferences().offerPageLaunchCountDayOne

    override suspend fun getOfferPageLastLaunchTime(): LocalDateTime = getLocalPreferences().offerPageLastLaunchTime

    override suspend fun updateOfferPageLaunchCountDayTwo(count: Int) {
        // Before the home activity has launched, the write is skipped silently. For example,
        // updateOfferPageLaunchCountDayTwo(2) leaves the stored count unchanged until
        // setHomeActivityLaunched has run.
        if (!isHomeActivityLaunched()) {
            return
        }
        application.getZendaViaPreferences().updateData {
            it.copy(offerPageLaunchCountDayTwo = count)
        }
    }

    override suspend fun updateOfferPageLaunchCountDayOne(count: Int) {
        if (!isHomeActivityLaunched()) {
            return
        }
        application.getZendaViaPreferences().updateData {
            it.copy(offerPageLaunchCountDayOne = count)
        }
    }

    override suspend fun updateOfferPageLaunchCountDayThree(count: Int) {
        if (!isHomeActivityLaunched()) {
            return
        }
        application.getZendaViaPreferences().updateData {
            it.copy(offerPageLaunchCountDayThree = count)
        }
    }

    override suspend fun updateOfferPageLastLaunchTime(localDateTime: LocalDateTime) {
        application.getZendaViaPreferences().updateData {
            it.copy(offerPageLastLaunchTime = localDateTime)
        }
    }

    override suspend fun getOfferOneTimeStartSessionCounter(): Int {
        return getLocalPreferences().offerOneTimeStartSessionCounter
    }

    override suspend fun updateOfferOneTimeStartSessionCounter(count: Int) {
        // This has the same gate as the offer page counters, so session counts taken before the
        // home activity launches are not stored.
        if (!isHomeActivityLaunched()) {
            return
        }
        application.getZendaViaPreferences().updateData {
            it.copy(offerOneTimeStartSessionCounter = count)
        }
    }


    override suspend fun isFirstOfferLaunched(): Boolean {
        return getLocalPreferences().firstOfferLaunch
    }

    override suspend fun setFirstOfferLaunched() {
        // Clears the flag, so only the offer page opened before this call counts as the first.
        application.getZendaViaPreferences().updateData {
            it.copy(firstOfferLaunch = false)
        }
    }

    override suspend fun getOfferOneTimeEndTime(): LocalDateTime? {
        return getLocalPreferences().offerOneTimeEndTime
    }

    override suspend fun updateOfferOneTimeEndTime(localDateTime: LocalDateTime) {
        application.getZendaViaPreferences().updateData {
            it.copy(offerOneTimeEndTime = localDateTime)
        }
    }

    override suspend fun getOneTimeStartSession(): Int  = remoteConfig.fetch(PropertyKey.ONETIME_START_SESSION)
        ?: localProperties.getProperty(PropertyKey.ONETIME_START_SESSION).toInt()

    override suspend fun getOnetimeDefaultSku(): String = remoteConfig.fetch(PropertyKey.ONETIME_DEFAULT_SKU)
        ?: localProperties.getProperty(PropertyKey.ONETIME_DEFAULT_SKU)

    override suspend fun offerPageOnlyForNewInstallers(): Boolean = remoteConfig.fetch(PropertyKey
        .OFFER_PAGE_NEW_INSTALLERS_ONLY) ?:
        (localProperties.getProperty(PropertyKey.OFFER_PAGE_NEW_INSTALLERS_ONLY) == "true")

    override suspend fun isAlwaysShowTryLimitedVersionButton(): Boolean =
        remoteConfig.fetch(PropertyKey.ALWAYS_SHOW_TRY_LIMITED_VERSION_BUTTON) ?:
        (localProperties.getProperty(PropertyKey.ALWAYS_SHOW_TRY_LIMITED_VERSION_BUTTON) == "true")

    override suspend fun isSplashProgressBarDisabled(): Boolean =
        remoteConfig.fetch(PropertyKey.SPLASH_PROGRESS_BAR_DISABLED) ?: try {
            localProperties.getProperty(PropertyKey.SPLASH_PROGRESS_BAR_DISABLED) == "true"
        } catch (ex: Throwable) {
            false
        }

    override suspend fun getDisplayRateUsMode(): DisplayRateUsMode {
        val modeKey = remoteConfig.fetch<Int>(PropertyKey.DISPLAY_RATEUS_MODE)
            ?: localProperties.getProperty(PropertyKey.DISPLAY_RATEUS_MODE).toInt()
        // The first constant whose key equals modeKey is chosen. A number that matches no key
        // falls back to IN_APP_REVIEW and does not throw.
        return DisplayRateUsMode.values().firstOrNull {
            it.key == modeKey
        } ?: DisplayRateUsMode.IN_APP_REVIEW
    }

    override suspend fun getUserRating(): UserRating? {
        return getLocalPreferences().userRating
    }

    override suspend fun setUserRating(rating: UserRating) {
        application.getZendaViaPreferences().updateData {
            it.copy(userRating = rating)
        }
    }

    override suspend fun getDisplayRateUsSessionCounter(): Int {
        return getLocalPreferences().displayRateUsSessionCounter
    }

    override suspend fun getDisplayRateUsSessionStart(): Int = remoteConfig.fetch(PropertyKey
        .DISPLAY_RATEUS_SESSION_START) ?:
        localProperties.getProperty(PropertyKey.DISPLAY_RATEUS_SESSION_START).toInt()

    override suspend fun updateDisplayRateUsSessionCounter(count: Int) {
        // Rate-us session counting is also ignored until the home activity has launched.
        if (!isHomeActivityLaunched()) {
            return
        }
        application.getZendaViaPreferences().updateData {
            it.copy(displayRateUsSessionCounter = count)
        }
    }

    /**
     * This Flow emits again whenever the stored data changes, unlike the one-shot snapshot reads
     * that use getLocalPreferences.
     */
    override fun getUserStatus(): Flow<UserStatus> = application.getZendaViaPreferences().data.map { it.userStatus }

    override suspend fun updateUserStatus(userStatus: UserStatus) {
        application.getZendaViaPreferences().updateData {
            it.copy(userStatus = userStatus)
        }
    }

    override fun wasRateUsDialogShown(): Flow<Boolean> = application.getZendaViaPreferences().data.map { it.rateDialogWasShown }

    /**
     * Nothing in this class clears the flag, so wasRateUsDialogShown keeps emitting true after the
     * first call.
     */
    override suspend fun setRateUsDialogShown() {
        application.getZendaViaPreferences().updateData {
            it.copy(rateDialogWasShown = true)
        }
    }

    override suspend fun getExitDialogMode(): ExitDialogMode {
        val modeKey = remoteConfig.fetch<Int>(PropertyKey.EXIT_DIALOG_MODE)
            ?: localProperties.getProperty(PropertyKey.EXIT_DIALOG_MODE).toInt()
        // A mode key that matches no constant falls back to BANNER.
        return ExitDialogMode.values().firstOrNull {
            it.key == modeKey
        } ?: ExitDialogMode.BANNER
    }

    override suspend fun getExitDialogAdUnit(): String = remoteConfig.fetch(PropertyKey.EXIT_DIALOG_AD_UNIT) ?:
        localProperties.getProperty(PropertyKey.EXIT_DIALOG_AD_UNIT)

    override suspend fun getAppLaunchRoutMode(): AppLaunchRoutMode {
        val modeKey = remoteConfig.fetch<Int>(PropertyKey.APP_LAUNCH_ROUT_MODE)
            ?: localProperties.getProperty(PropertyKey.APP_LAUNCH_ROUT_MODE).toInt()
        // A mode key that matches no constant falls back to NONE.
        return AppLaunchRoutMode.values().firstOrNull {
            it.key == modeKey
        } ?: AppLaunchRoutMode.NONE
    }

    override suspend fun getHappyMomentMode(): HappyMomentMode {
        val modeKey = remoteConfig.fetch<Int>(PropertyKey.HAPPY_MOMENT_MODE)
            ?: localProperties.getProperty(PropertyKey.HAPPY_MOMENT_MODE).toInt()
        // A mode key that matches no constant falls back to RATE_US_INTERSTITIAL.
        return HappyMomentMode.values().firstOrNull {
            it.key == modeKey
        } ?: HappyMomentMode.RATE_US_INTERSTITIAL
    }

    override suspend fun getHappyMomentSessionCounter(): Int = getLocalPreferences().happyMomentSessionCounter

    /**
     * Unlike the other session counters, this write is not gated on isHomeActivityLaunched, so it
     * is stored from the first call.
     */
    override suspend fun updateHappyMomentSessionCounter(count: Int) {
        application.getZendaViaPreferences().updateData {
            it.copy(happyMomentSessionCounter = count)
        }
    }

    override suspend fun getHappyMomentCapping(): Int = remoteConfig.fetch(PropertyKey.HAPPY_MOMENT_CAPPING) ?:
    localProperties.getProperty(PropertyKey.HAPPY_MOMENT_CAPPING).toInt()


    /**
     * single alone would wait for the data flow to complete, which a flow that keeps emitting on
     * changes never does. take(1) ends the flow after the first emitted value, so this suspends
     * only until one snapshot is available and then returns it.
     */
    private suspend fun getLocalPreferences() =
        application.getZendaViaPreferences().data.take(1).single()

}
