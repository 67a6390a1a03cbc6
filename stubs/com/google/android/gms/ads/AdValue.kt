// Stand-in for Google Mobile Ads' AdValue: the revenue of one paid ad event, in micros of a currency.
package com.google.android.gms.ads

class AdValue(val currencyCode: String, val valueMicros: Long)
