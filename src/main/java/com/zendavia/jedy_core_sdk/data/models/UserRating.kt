/*
 * Three-state rating outcome: UNKNOWN, or a NEGATIVE or POSITIVE verdict.
 */
package com.zendavia.jedy_core_sdk.data.models

enum class UserRating {
    UNKNOWN,
    NEGATIVE,
    POSITIVE
}
