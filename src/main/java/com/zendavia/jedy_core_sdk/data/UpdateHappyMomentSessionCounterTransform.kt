/*
 * Sets happyMomentSessionCounter to the constructor's count outright, ignoring the old value, so
 * any increment is the caller's job.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences

internal class UpdateHappyMomentSessionCounterTransform(
    private val count: Int
) {

    suspend operator fun invoke(preferences: Preferences): Preferences {
        return preferences.copy(happyMomentSessionCounter = count)
    }
}
