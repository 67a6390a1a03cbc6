package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences

internal class SetFirstOfferLaunchedTransform {

    suspend operator fun invoke(preferences: Preferences): Preferences {
        // Sets the flag to false: the first offer has been shown, so later ones are not the first.
        return preferences.copy(firstOfferLaunch = false)
    }
}
