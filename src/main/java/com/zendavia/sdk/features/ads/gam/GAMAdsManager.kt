/*
 * Builds Google Ad Manager requests that carry the price floor as a bucketed custom targeting
 * value. The class is a lazily created process-wide singleton.
 */
package com.zendavia.sdk.features.ads.gam

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.zendavia.sdk.features.ads.bidding.PriceFloorBucketer
import com.zendavia.sdk.features.ads.bidding.network.AdNetwork
import com.zendavia.sdk.features.ads.google.GoogleAdsManager
import timber.log.Timber

internal class GAMAdsManager private constructor(
    private val priceFloorBucketer: PriceFloorBucketer = PriceFloorBucketer.createGAMPriceBucketer()
) : GoogleAdsManager(){

    override val network: AdNetwork
        get() = AdNetwork.GOOGLE_AD_MANAGER

    override fun adRequest(priceFloor: Double): AdManagerAdRequest {
        // The raw floor is mapped through the GAM bucketer into the price_bucket targeting key.
        // The request timeout is 60 seconds.
        val priceFloorBucket = priceFloorBucketer.map(priceFloor)
        Timber.d("Ad request created with price floor: $priceFloor, price bucket: $priceFloorBucket")
        return AdManagerAdRequest.Builder()
            .setHttpTimeoutMillis(60000)
            .addCustomTargeting("price_bucket", priceFloorBucket)
            .build()
    }

    companion object {
        @Volatile
        private var INSTANCE: GAMAdsManager? = null
        fun getInstance(): GAMAdsManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: GAMAdsManager()
                    .apply {
                        INSTANCE = this
                    }
            }
    }
}
