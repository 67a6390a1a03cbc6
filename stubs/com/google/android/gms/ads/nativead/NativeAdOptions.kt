// Stand-in for Google Mobile Ads' NativeAdOptions: default native-ad options.
package com.google.android.gms.ads.nativead

class NativeAdOptions private constructor() {
    class Builder {
        fun build(): NativeAdOptions = NativeAdOptions()
    }
}
