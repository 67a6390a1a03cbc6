/*
 * Stores the rating given at construction in userRating of a preferences copy, replacing any
 * earlier rating.
 */
package com.zendavia.jedy_core_sdk.data

import com.zendavia.jedy_core_sdk.data.models.Preferences
import com.zendavia.jedy_core_sdk.data.models.UserRating

internal class SetUserRatingTransform(
    private val rating: UserRating,
) {

    suspend operator fun invoke(preferences: Preferences): Preferences {
        return preferences.copy(userRating = rating)
    }
}
