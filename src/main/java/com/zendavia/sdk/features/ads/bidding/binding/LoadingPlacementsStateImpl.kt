/*
 * Records which placements are currently loading as a set of names, where adding twice or removing
 * an absent name changes nothing. getInstance lazily creates one shared instance using
 * double-checked locking.
 */
package com.zendavia.sdk.features.ads.bidding.binding

class LoadingPlacementsStateImpl: LoadingPlacementsState {

    private val loadingPlacements: MutableSet<String> = mutableSetOf()
    override fun isLoading(placement: String): Boolean {
        return loadingPlacements.contains(placement)
    }

    override fun addLoadingPlacement(placement: String) {
        loadingPlacements.add(placement)
    }

    override fun removeLoadingPlacement(placement: String) {
        loadingPlacements.remove(placement)
    }

    companion object {
        @Volatile
        private var instance: LoadingPlacementsStateImpl? = null

        fun getInstance(): LoadingPlacementsStateImpl = instance ?: synchronized(this) {
            instance ?: LoadingPlacementsStateImpl().also { instance = it }
        }
    }
}
