/*
 * Passes a failed consent-information update to the provider. The captured activity, consent
 * information and function go to consentInfoUpdateFailure together with the non-null FormError.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.appcompat.app.AppCompatActivity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError

class AdMobAdProviderConsentInfoUpdateFailureListener(
    val provider: AdMobAdProvider,
    val activity: AppCompatActivity,
    val information: ConsentInformation,
    val function: () -> Unit
) : ConsentInformation.OnConsentInfoUpdateFailureListener {

    override fun onConsentInfoUpdateFailure(e: FormError) {
        provider.consentInfoUpdateFailure(activity, information, function, e)
    }
}
