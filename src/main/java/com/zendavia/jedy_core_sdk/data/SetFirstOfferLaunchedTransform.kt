package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences

internal class SetFirstOfferLaunchedTransform {

    suspend operator fun invoke(preferences: Preferences): Preferences {
        // Sets the flag to false, not true, so applying it clears the launched state.
        return preferences.copy(firstOfferLaunched = false)
    }
}
