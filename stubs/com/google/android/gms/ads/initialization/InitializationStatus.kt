// Stand-in for Google Mobile Ads' InitializationStatus and AdapterStatus: the state of each
// mediation adapter after initialization (the stand-in has none).
package com.google.android.gms.ads.initialization

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

class AdapterStatus(val initializationState: State, val description: String, val latency: Int) {
    enum class State { NOT_READY, READY }
}
