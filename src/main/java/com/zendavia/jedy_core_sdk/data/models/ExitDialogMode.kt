/*
 * Exit dialog choices: key 0 disables it, others choose content.
 */
package com.zendavia.jedy_core_sdk.data.models

enum class ExitDialogMode(val key: Int) {
    DISABLED(0),
    BANNER(1),
    RATE_US(2)
}
