/*
 * Two user tiers, FREE and PREMIUM, with no other state.
 */
package com.zendavia.jedy_core_sdk.data.models

enum class UserStatus {
    FREE,
    PREMIUM
}
