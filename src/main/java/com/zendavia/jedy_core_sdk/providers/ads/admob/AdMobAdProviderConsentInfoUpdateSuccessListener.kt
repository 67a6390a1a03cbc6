/*
 * Forwards a successful consent-information update to consentInfoUpdateSuccess with the captured
 * state. Unlike its sibling listeners, it takes the activity before the provider.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.appcompat.app.AppCompatActivity
import com.google.android.ump.ConsentInformation

class AdMobAdProviderConsentInfoUpdateSuccessListener(
    val activity: AppCompatActivity,
    val provider: AdMobAdProvider,
    val information: ConsentInformation,
    val function: () -> Unit
) : ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun onConsentInfoUpdateSuccess() {
        provider.consentInfoUpdateSuccess(activity, information, function)
    }
}
