/*
 * Turns a flow of preferences into a flow of user statuses by passing each value's userStatus to
 * the wrapped collector.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences
import com.zendavia.jedy_core_sdk.data.models.UserStatus

import kotlinx.coroutines.flow.FlowCollector

class UserStatusCollector<T>(
    private val collector: FlowCollector<UserStatus>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Throws ClassCastException unless the value is Preferences, and smart-casts it so
        // userStatus is reachable below.
        value as Preferences
        collector.emit(value.userStatus)
    }
}
