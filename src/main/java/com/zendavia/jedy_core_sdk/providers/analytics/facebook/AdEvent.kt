/*
 * Models ad events as a sealed type: an impression with ad type, revenue and currency code, or a
 * click with only the ad type.
 */
package com.zendavia.jedy_core_sdk.providers.analytics.facebook

import com.google.android.gms.ads.AdValue

typealias US_currencyCode = String

internal sealed class AdEvent {
    data class Impression(
        val adType: FacebookEventParamAdType,
        val value: Double,
        val currency: US_currencyCode
    ) : AdEvent() {
        companion object {
            /**
             * Converts micros to units, so a valueMicros of 1,500,000 becomes a value of 1.5; the
             * currency code is passed through as given.
             */
            fun fromAdValue(
                adType: FacebookEventParamAdType,
                adValue: AdValue
            ) = Impression(
                adType = adType,
                value = adValue.value(),
                currency = adValue.currencyCode
            )
        }
    }

    data class Click(val adType: FacebookEventParamAdType) : AdEvent()
}

// Converts the ad value from micros to currency units
private fun AdValue.value(): Double = this.valueMicros.toDouble()/1e6
