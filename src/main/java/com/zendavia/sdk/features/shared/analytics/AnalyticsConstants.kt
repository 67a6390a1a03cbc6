/*
 * Holds the shared string keys used to report ad and in-app purchase events to analytics: event
 * names, parameter keys such as platform, source, format, revenue and currency, and the labels for
 * each ad network.
 */
package com.zendavia.sdk.features.shared.analytics

object AnalyticsConstants {
    const val AD_PLATFORM = "ad_platform"
    const val AD_SOURCE = "ad_source"
    const val AD_UNIT_NAME = "ad_unit_name"
    const val AD_FORMAT = "ad_format"
    const val APP_LOVIN_NAME = "appLovin"
    const val AD_MANAGER_NAME = "adManager"
    const val AD_MOB_NAME = "adMob"
    const val AD_CLICK = "ad_click"
    const val AD_IMPRESSION = "ad_impression"
    const val VALUE = "value"
    const val AD_IMPRESSION_ZENDAVIA = "ad_impression_zendavia"
    const val IAP_EVENT = "in_app_purchase"
    const val IAP_EVENT_REVENUE = "revenue"
    const val IAP_EVENT_SKU = "sku"
    const val EVENT_CURRENCY = "currency"

    const val AD_BIDDER_PRICE = "bidder_price"
}
