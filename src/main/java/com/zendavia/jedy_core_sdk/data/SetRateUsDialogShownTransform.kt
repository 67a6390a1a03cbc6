/*
 * Returns preferences copied with rateDialogWasShown set to true; calling again leaves the flag
 * true.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences

internal class SetRateUsDialogShownTransform {

    suspend operator fun invoke(preferences: Preferences): Preferences {
        return preferences.copy(rateDialogWasShown = true)
    }
}
