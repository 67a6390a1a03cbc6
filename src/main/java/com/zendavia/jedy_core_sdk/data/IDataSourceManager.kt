/*
 * Callers reach configuration values and stored counters, timestamps and flags only through these
 * members. Most are suspending, so an implementation may read storage away from the caller's
 * thread. Stored state comes in get/update or is/set pairs: a caller reads a value, derives the
 * next one and writes it back. Two members return Flows, so user status and the rate-prompt shown
 * flag can be watched as they change instead of read once.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.AppLaunchRoutMode
import com.zendavia.jedy_core_sdk.data.models.DisplayRateUsMode
import com.zendavia.jedy_core_sdk.data.models.ExitDialogMode
import com.zendavia.jedy_core_sdk.data.models.HappyMomentMode
import com.zendavia.jedy_core_sdk.data.models.UserRating
import com.zendavia.jedy_core_sdk.data.models.UserStatus
import com.zendavia.jedy_core_sdk.providers.ads.AdProviderType
import com.zendavia.jedy_core_sdk.providers.analytics.AnalyticsAgent
import kotlinx.coroutines.flow.Flow
import org.threeten.bp.LocalDateTime

/**
 * The settings and stored state the SDK reads and writes; DataSourceManager implements it.
 */
interface IDataSourceManager {
    suspend fun isShowOnResume(): Boolean
    /**
     * Callers must handle a null result; setAppFirstLaunchTime and updateAppFirstLaunchTime both
     * write this value.
     */
    suspend fun getAppFirstLaunchTime(): LocalDateTime?
    suspend fun getDisplayOfferOnResume(): Int
    /**
     * Not suspending, so it can be called outside a coroutine, together with getAnalyticsAgents
     * and adProviderType.
     */
    fun getHomeActivityClassName(): String
    suspend fun getInterstitialCapping(): Int
    /**
     * Nullable, so a caller that compares it with getInterstitialCapping must handle the case
     * where nothing has been stored.
     */
    suspend fun getInterstitialLastTimeShown(): LocalDateTime?
    suspend fun updateInterstitialLastTimeShown(localDateTime: LocalDateTime)
    suspend fun getAdUnitBanner(): String
    suspend fun getAdUnitInterstitial(): String
    suspend fun getNativeAdUnit(): String
    suspend fun isInterstitialReadyOnly(): Boolean
    val adProviderType: AdProviderType
    fun getAnalyticsAgents(): List<AnalyticsAgent>
    suspend fun isHomeActivityLaunched(): Boolean
    /**
     * Like setFirstOfferLaunched and setRateUsDialogShown, this takes no argument, so these flags
     * can be set through this interface but no member here clears them.
     */
    suspend fun setHomeActivityLaunched()
    suspend fun setAppFirstLaunchTime(time: LocalDateTime)
    suspend fun updateAppFirstLaunchTime(localDateTime: LocalDateTime)
    suspend fun getFullPriceSku(): String
    suspend fun getInAppPurchaseSkuName(): String
    suspend fun getOfferPageLayoutId(): String
    suspend fun getOneTimeLayoutId(): String
    suspend fun getPrivacyPolicyUrl(): String
    suspend fun getTermsConditionsUrl(): String?
    suspend fun getSupportEmail(): String
    /**
     * Each of the three daily launch counters has its own update method;
     * getOfferPageLastLaunchTime is non-null, unlike the other stored timestamps here.
     */
    suspend fun getOfferPageLaunchCountDayThree(): Int
    suspend fun getOfferPageLaunchCountDayTwo(): Int
    suspend fun getOfferPageLaunchCountDayOne(): Int
    suspend fun getOfferPageLastLaunchTime(): LocalDateTime
    suspend fun updateOfferPageLaunchCountDayTwo(count: Int)
    suspend fun updateOfferPageLaunchCountDayOne(count: Int)
    suspend fun updateOfferPageLaunchCountDayThree(count: Int)
    suspend fun updateOfferPageLastLaunchTime(localDateTime: LocalDateTime)
    suspend fun getOfferOneTimeStartSessionCounter(): Int
    suspend fun updateOfferOneTimeStartSessionCounter(count: Int)
    suspend fun isFirstOfferLaunched(): Boolean
    suspend fun setFirstOfferLaunched()
    suspend fun getOfferOneTimeEndTime(): LocalDateTime?
    suspend fun updateOfferOneTimeEndTime(localDateTime: LocalDateTime)
    suspend fun getOneTimeStartSession(): Int
    suspend fun getOnetimeDefaultSku(): String
    suspend fun offerPageOnlyForNewInstallers(): Boolean
    suspend fun isAlwaysShowTryLimitedVersionButton(): Boolean
    suspend fun isSplashProgressBarDisabled(): Boolean
    suspend fun getDisplayRateUsMode(): DisplayRateUsMode
    suspend fun getUserRating(): UserRating?
    suspend fun setUserRating(rating: UserRating)
    suspend fun getDisplayRateUsSessionCounter(): Int
    suspend fun getDisplayRateUsSessionStart(): Int
    suspend fun updateDisplayRateUsSessionCounter(count: Int)
    /**
     * Collectors receive each later status written through updateUserStatus.
     */
    fun getUserStatus(): Flow<UserStatus>
    suspend fun updateUserStatus(userStatus: UserStatus)
    /**
     * A Flow as well, so code waiting on this flag sees setRateUsDialogShown take effect without
     * polling.
     */
    fun wasRateUsDialogShown(): Flow<Boolean>
    suspend fun setRateUsDialogShown()
    suspend fun getExitDialogMode(): ExitDialogMode
    suspend fun getExitDialogAdUnit(): String
    suspend fun getAppLaunchRoutMode(): AppLaunchRoutMode
    suspend fun getHappyMomentMode(): HappyMomentMode
    suspend fun getHappyMomentSessionCounter(): Int
    suspend fun updateHappyMomentSessionCounter(count: Int)
    suspend fun getHappyMomentCapping(): Int
}
