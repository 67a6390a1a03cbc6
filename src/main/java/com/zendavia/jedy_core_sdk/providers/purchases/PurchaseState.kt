/*
 * Lists four purchase states, keeping UNKNOWN apart from NOT_PURCHASED and PENDING.
 */
package com.zendavia.jedy_core_sdk.providers.purchases

enum class PurchaseState {UNKNOWN, PENDING, PURCHASED, NOT_PURCHASED}
