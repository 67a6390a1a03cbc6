/*
 * Single-method listener that is handed a UserStatus value.
 */
package com.zendavia.jedy_core_sdk

import com.zendavia.jedy_core_sdk.data.models.UserStatus

interface UserStatusCallback {
    fun onUserStatus(userStatus: UserStatus)
}
