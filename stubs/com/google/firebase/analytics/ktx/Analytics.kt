// Stand-in for the Firebase Analytics KTX extension `Firebase.analytics` (not served on Maven
// Central): gives the one FirebaseAnalytics stand-in of the process.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
