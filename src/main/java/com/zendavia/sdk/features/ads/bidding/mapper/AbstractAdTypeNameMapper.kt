/*
 * Routes an ad type name to one of four subclass mapping hooks; matching is exact and
 * case-sensitive, so any other string, such as "Banner", throws IllegalArgumentException.
 */
package com.zendavia.sdk.features.ads.bidding.mapper

internal abstract class AbstractAdTypeNameMapper<I : Any, O> : AdTypeNameMapper<I, O> {
    override fun map(adTypeName: String, data: I): O {
        return when (adTypeName) {
            "banner" -> mapBanner(data)
            "native" -> mapNative(data)
            "rewarded" -> mapRewarded(data)
            "interstitial" -> mapInterstitial(data)
            else -> throw IllegalArgumentException("Unknown ad type: $adTypeName")
        }
    }

    /**
     * Subclass implements the actual mapping here
     */
    protected abstract fun mapBanner(data: I): O
    /**
     * Each hook receives the data passed to map unchanged.
     */
    protected abstract fun mapNative(data: I): O
    protected abstract fun mapRewarded(data: I): O
    protected abstract fun mapInterstitial(data: I): O
}
