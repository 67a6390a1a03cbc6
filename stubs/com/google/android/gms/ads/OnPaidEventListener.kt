// Stand-in for Google Mobile Ads' OnPaidEventListener: receives the revenue of a paid ad event.
package com.google.android.gms.ads

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}
