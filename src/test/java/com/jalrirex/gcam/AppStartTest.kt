/*
 * Robolectric tests of the app's start through AppDriver. They check that the launcher intent
 * starts the splash and then the home activity. They also check that the splash copies two remote
 * flags into the app's shared preferences.
 */
package com.jalrirex.gcam

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherIntentOpensSplashThenHome() {
        var splash: Activity? = null
        // Keeps only the first activity reported, the splash. Returning false never resets the
        // driver's quiet time.
        val driver = AppDriver { if (splash == null) splash = it; false }.launch()

        assertEquals(listOf(SplashActivity::class.java.name, HomeActivity::class.java.name), driver.started)
        assertEquals(View.VISIBLE, splash!!.findViewById<View>(R.id.splash_logo).visibility)
        assertEquals(View.VISIBLE, splash!!.findViewById<View>(R.id.splash_title).visibility)
        // The splash finishes itself once it has handed off to home.
        assertTrue(splash!!.isFinishing)
    }

    @Test
    fun splashMirrorsRemoteFlagsIntoSharedPreferences() {
        val app = AppDriver().launch().app
        val prefs = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The default is the opposite of the remote value, so a missing key fails the assertion.
        assertEquals(remoteConfig.getBoolean("showRateMeDialog"), prefs.getBoolean("showRateMeDialog", !remoteConfig.getBoolean("showRateMeDialog")))
        assertEquals(remoteConfig.getBoolean("adsIsActive"), prefs.getBoolean("adsIsActive", !remoteConfig.getBoolean("adsIsActive")))
    }
}
