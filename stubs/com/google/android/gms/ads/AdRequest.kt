// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which is not served:
// an empty ad request built by its Builder.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
