// Stand-in for com.google.firebase.ktx.Firebase (Firebase KTX, not served on Maven Central): the
// object the Firebase KTX extensions hang on (Firebase.remoteConfig here, Firebase.analytics in the
// analytics stand-in).
package com.google.firebase.ktx

object Firebase
