package com.android.billingclient.api

/**
 * Tests' only door into the billing stand-in (its package-private state): a product a test marks
 * paid counts as bought (its purchase flows answer paid, it is listed as owned); the setup answer
 * of the connections still to finish can be made to fail.
 */
object BillingStandInControl {
    fun setPaid(sku: String) {
        BillingClient.paidSkus.add(sku)
    }

    fun failSetup() {
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
    }

    fun reset() {
        BillingClient.paidSkus.clear()
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK
    }
}
