package com.jalrirex.gcam

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Runs the main looper and the app's background work until the app starts an activity. */
    private fun nextStartedActivity(): Intent? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun launcherIntentOpensSplashThenHome() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()

        assertEquals(View.VISIBLE, splash.findViewById<View>(2067992495).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(2067992342).visibility)
        assertEquals(HomeActivity::class.java.name, nextStartedActivity()?.component?.className)
        waitFor { splash.isFinishing }
    }

    @Test
    fun splashMirrorsRemoteFlagsIntoSharedPreferences() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        nextStartedActivity()
        val prefs = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        assertEquals(remoteConfig.getBoolean("showRateMeDialog"), prefs.getBoolean("showRateMeDialog", !remoteConfig.getBoolean("showRateMeDialog")))
        assertEquals(remoteConfig.getBoolean("adsIsActive"), prefs.getBoolean("adsIsActive", !remoteConfig.getBoolean("adsIsActive")))
    }
}
