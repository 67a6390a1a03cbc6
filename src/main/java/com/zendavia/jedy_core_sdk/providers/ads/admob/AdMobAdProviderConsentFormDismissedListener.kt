/*
 * Adapts the consent form's dismissal callback to the provider, forwarding the activity, consent
 * information and function captured at construction, plus any form error, to consentFormDismissed.
 */
package com.zendavia.jedy_core_sdk.providers.ads.admob

import androidx.appcompat.app.AppCompatActivity
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError

class AdMobAdProviderConsentFormDismissedListener(
    val provider: AdMobAdProvider,
    val activity: AppCompatActivity,
    val information: ConsentInformation,
    val function: () -> Unit
) : ConsentForm.OnConsentFormDismissedListener {
    override fun onConsentFormDismissed(e: FormError?) {
        provider.consentFormDismissed(activity, information, function, e)
    }
}
