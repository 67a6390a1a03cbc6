/*
 * Keeps one process-wide map from each ad network to the adapter it created. Lookups return the
 * adapter as is, or as a bidder or post-bidder adapter through safe casts. Registering a network
 * again replaces its adapter, and a lookup gives null until that network is registered.
 */
package com.zendavia.sdk.features.ads.bidding

import com.zendavia.sdk.features.ads.bidding.network.AdNetwork
import com.zendavia.sdk.features.ads.bidding.network.NetworkAdapter

class AdapterRegistry private constructor() {
    private val adapters = mutableMapOf<AdNetwork, NetworkAdapter>()
    
    fun registerAdapter(adNetwork: AdNetwork) {
        adapters[adNetwork] = adNetwork.createNetworkAdapter()
    }
    
    fun getAdapter(network: AdNetwork): NetworkAdapter? {
        return adapters[network]
    }

    fun getBidderAdapter(network: AdNetwork): BidderAdapter? {
        return adapters[network] as? BidderAdapter
    }

    fun getPostBidderAdapter(network: AdNetwork): PostBidderAdapter? {
        return adapters[network] as? PostBidderAdapter
    }
    
    companion object {
        @Volatile
        private var instance: AdapterRegistry? = null
        
        fun getInstance(): AdapterRegistry {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two threads from each creating a
            // registry.
            return instance ?: synchronized(this) {
                instance ?: AdapterRegistry().also { instance = it }
            }
        }
    }
}
