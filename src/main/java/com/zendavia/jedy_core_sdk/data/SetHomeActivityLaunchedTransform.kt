/*
 * Returns preferences copied with homeActivityLaunched set to true; repeated calls keep it true.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences

internal class SetHomeActivityLaunchedTransform {

    suspend operator fun invoke(preferences: Preferences): Preferences {
        return preferences.copy(homeActivityLaunched = true)
    }
}
