/*
 * Maps each constant to a lowercase snake_case string key, one per setting: the home activity,
 * support contact, launch routing, offer pages, interstitials, ad units and provider, analytics,
 * SKUs, legal links, the rating prompt, the exit dialog, happy moments and splash progress.
 */
package com.zendavia.jedy_core_sdk.data.models

/**
 * Each string is the constant's name in lowercase, so a stored key can be mapped back by matching
 * it against key; the compiler does not check that the strings are unique.
 */
enum class PropertyKey(val key: String) {
    HOME_ACTIVITY_CLASS_NAME("home_activity_class_name"),
    SUPPORT_EMAIL("support_email"),
    APP_LAUNCH_ROUT_MODE("app_launch_rout_mode"),
    DISPLAY_OFFER_ON_RESUME("display_offer_on_resume"),
    OFFER_PAGE_NEW_INSTALLERS_ONLY("offer_page_new_installers_only"),
    ONETIME_START_SESSION("onetime_start_session"),
    OFFER_PAGE_LAYOUT_ID("offer_page_layout_id"),
    ONE_TIME_LAYOUT_ID("one_time_layout_id"),
    SHOW_ON_RESUME("show_on_resume"),
    SHOW_INTERSTITIAL_ON_RESUME("show_interstitial_on_resume"),
    INTERSTITIAL_CAPPING("interstitial_capping"),
    INTERSTITIAL_LAUNCH_READY_ONLY("interstitial_launch_ready_only"),
    AD_UNIT_BANNER("ad_unit_banner"),
    AD_UNIT_INTERSTITIAL("ad_unit_interstitial"),
    AD_UNIT_NATIVE("ad_unit_native"),
    AD_PROVIDER("ad_provider"),
    ANALYTICS_PROVIDERS("analytics_providers"),
    DEFAULT_SKU("default_sku"),
    ONETIME_DEFAULT_SKU("onetime_default_sku"),
    FULL_PRICE_SKU("full_price_sku"),
    PRIVACY_POLICY_URL("privacy_policy_url"),
    TERMS_CONDITIONS_URL("terms_conditions_url"),
    DISPLAY_RATEUS_MODE("display_rateus_mode"),
    DISPLAY_RATEUS_SESSION_START("display_rateus_session_start"),
    EXIT_DIALOG_MODE("exit_dialog_mode"),
    EXIT_DIALOG_AD_UNIT("exit_dialog_ad_unit"),
    HAPPY_MOMENT_MODE("happy_moment_mode"),
    HAPPY_MOMENT_CAPPING("happy_moment_capping"),
    SPLASH_PROGRESS_BAR_DISABLED("splash_progress_bar_disabled"),
    ALWAYS_SHOW_TRY_LIMITED_VERSION_BUTTON("always_show_try_limited_version_button")
}
