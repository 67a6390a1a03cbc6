// Stand-in for Google UMP's UserMessagingPlatform. The consent service can't be reached here: a
// consent info update succeeds (on the main thread) with no consent needed (NOT_REQUIRED), which is
// stored in the app's shared preferences as the SDK stores it, so a later session can request ads
// at once; reset() forgets it. No form is ever required, so the form call only reports the dismissal.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {
    private const val PREFERENCES = "ump_stand_in"
    private const val KEY_CONSENT_STATUS = "consent_status"

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return object : ConsentInformation {
            override val consentStatus: Int
                get() = preferences.getInt(KEY_CONSENT_STATUS, ConsentInformation.ConsentStatus.UNKNOWN)

            override fun requestConsentInfoUpdate(
                activity: Activity,
                params: ConsentRequestParameters,
                onConsentInfoUpdateSuccessListener: ConsentInformation.OnConsentInfoUpdateSuccessListener,
                onConsentInfoUpdateFailureListener: ConsentInformation.OnConsentInfoUpdateFailureListener
            ) {
                Handler(Looper.getMainLooper()).post {
                    if (consentStatus == ConsentInformation.ConsentStatus.UNKNOWN) {
                        preferences.edit().putInt(KEY_CONSENT_STATUS, ConsentInformation.ConsentStatus.NOT_REQUIRED).apply()
                    }
                    onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess()
                }
            }

            override fun canRequestAds(): Boolean = consentStatus == ConsentInformation.ConsentStatus.OBTAINED ||
                consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED

            override fun reset() {
                preferences.edit().remove(KEY_CONSENT_STATUS).apply()
            }
        }
    }

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        Handler(Looper.getMainLooper()).post {
            onConsentFormDismissedListener.onConsentFormDismissed(null)
        }
    }
}
