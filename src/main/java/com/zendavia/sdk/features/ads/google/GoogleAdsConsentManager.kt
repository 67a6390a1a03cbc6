/*
 * Gathers user consent through Google's User Messaging Platform and passes the outcome to several
 * mediated ad networks. gatherConsent suspends until the consent info update finishes, and also
 * the consent form when one is available. It then resumes with whether ads may be requested and
 * pushes that result to the Mintegral, Pangle, Vungle and AppLovin privacy settings. The other
 * members read or reset the shared ConsentInformation or show the privacy options form.
 */
package com.zendavia.sdk.features.ads.google

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.ads.mediation.pangle.PangleMediationAdapter
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.zendavia.sdk.features.shared.DebugMode
import com.zendavia.sdk.features.shared.context.getApplicationContext
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.vungle.ads.VunglePrivacySettings
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

internal class GoogleAdsConsentManager(
    private val isDebugEnabled: Boolean = DebugMode.isDebugEnabled(),
    context: Context = getApplicationContext()
) : AdsConsentManager {
    /**
     * This single ConsentInformation is obtained from the application context, and every getter
     * and gatherConsent read it.
     */
    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)

    override val consentStatus: Int
        get() = consentInformation.consentStatus

    override val canRequestAds: Boolean
        get() = consentInformation.canRequestAds()

    override val isPrivacyOptionsRequired: Boolean
        get() = consentInformation.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    override suspend fun gatherConsent(activity: Activity): Boolean {
        val result = suspendCancellableCoroutine<Boolean> { continuation ->
            if (canRequestAds) {
                Timber.d("Already can request ads, returning early")
                continuation.resume(true)
                return@suspendCancellableCoroutine
            }
            val paramsBuilder = ConsentRequestParameters.Builder()
            // In debug mode the request forces testing with an EEA debug geography, so the device
            // is treated as if it were in the EEA wherever it is.
            if (isDebugEnabled) {
                val debugSettings = ConsentDebugSettings.Builder(activity)
                    .setForceTesting(true)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .build()
                paramsBuilder.setConsentDebugSettings(debugSettings)
            }
            val params = paramsBuilder.build()
            // A failed info update resolves to false, and its error is discarded.
            consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                object : ConsentInformation.OnConsentInfoUpdateSuccessListener {
                    override fun onConsentInfoUpdateSuccess() {
                        if (consentInformation.isConsentFormAvailable) {
                            // Consent form show logic
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                object : ConsentForm.OnConsentFormDismissedListener {
                                    override fun onConsentFormDismissed(e: FormError?) {
                                        // A form error resolves to false without rechecking
                                        // canRequestAds.
                                        if (e != null) {
                                            Timber.e("Consent gathering failed: ${e.message}")
                                            continuation.resume(false)
                                            return
                                        }
                                        // Consent has been gathered
                                        continuation.resume(canRequestAds)
                                    }
                                }
                            )
                        } else {
                            // Without an available form, the result is whatever canRequestAds
                            // reports after the update.
                            continuation.resume(canRequestAds)
                        }
                    }
                },
                ConsentInformation.OnConsentInfoUpdateFailureListener { _: FormError ->
                    continuation.resume(false)
                }
            )
        }
        // Networks are updated after the coroutine resolves on every path, including the early
        // return, so a false result withdraws consent from them.
        updateAdNetworkPrivacySettings(activity, result)
        return result
    }

    override fun showPrivacyOptionsForm(activity: Activity, onFormDismissed: (errorCode: Int?) -> Unit) {
        // The callback gets the form error's code, or null when the form closed without error.
        UserMessagingPlatform.showPrivacyOptionsForm(
            activity
        ) { formError: FormError? ->
            onFormDismissed(formError?.errorCode)
        }
    }

    override fun reset() {
        // Clears the stored consent state, so the next gatherConsent has to request it again.
        consentInformation.reset()
    }

    /**
     * Inform ad networks about GDPR or CCPA setting.
     */
    private fun updateAdNetworkPrivacySettings(context: Context, isGranted: Boolean) {
        // Pangle and Mintegral take integer flags, so the boolean becomes a pair of equal values.
        val (pangleGDPRConsentValue, mintegralConsentValue) = if (isGranted) {
            1 to 1 // 1 is given consent, 0 is no consent
        } else {
            0 to 0 // 1 is given consent, 0 is no consent
        }
        // Mintegral
        val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        mBridgeSDK.setConsentStatus(context, mintegralConsentValue)
        // Do-not-track is the inverse of consent: granted gives false and refused gives true.
        mBridgeSDK.setDoNotTrackStatus(context, !isGranted)

        // Pangle
        PangleMediationAdapter.setGDPRConsent(pangleGDPRConsentValue)

        //Vungle
        VunglePrivacySettings.setCCPAStatus(isGranted)

        //AppLovin
        AppLovinPrivacySettings.setHasUserConsent(isGranted)
    }
}
