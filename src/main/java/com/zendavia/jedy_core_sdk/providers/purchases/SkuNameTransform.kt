/*
 * Turns a product identifier into a CharSequence by returning the same string.
 */
package com.zendavia.jedy_core_sdk.providers.purchases

internal val skuToCharSequence: (String) -> CharSequence = { sku -> sku }
