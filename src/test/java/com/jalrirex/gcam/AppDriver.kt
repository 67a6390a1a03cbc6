package com.jalrirex.gcam

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAppTask
import java.io.File
import java.time.Duration

/**
 * Plays Android's part for a run of the app under Robolectric: starts the launcher activity, runs
 * the main looper and the app's background work, and starts (and finishes) each activity as the
 * app asks, keeping the back stack. [onScreen] is called after each step with the top activity.
 */
class AppDriver(private val onScreen: (Activity) -> Boolean = { false }) {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val stack = ArrayList<ActivityController<out Activity>>()
    val top: Activity get() = stack.last().get()
    val started = ArrayList<String>()

    fun launch(): AppDriver {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return run()
    }

    /** Starts the activity on top; the one below stops unless the new one is translucent (as an ad's). */
    fun open(intent: android.content.Intent) {
        val below = stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        setTopOfTask(intent.component!!)
        stack.add(Robolectric.buildActivity(type, intent).setup())
        started.add(type.name)
        val style = top.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        if (!style.getBoolean(0, false)) below?.stop()
        style.recycle()
        onScreen(top)
    }

    /** The app's task names its top activity, as ActivityManager.getAppTasks() tells it on Android. */
    private fun setTopOfTask(component: ComponentName) {
        val task = ShadowAppTask.newInstance()
        shadowOf(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply { topActivity = component })
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
    }

    private fun resumeTop() {
        setTopOfTask(top.componentName)
        val state = (top as? LifecycleOwner)?.lifecycle?.currentState
        if (state == Lifecycle.State.STARTED) stack.last().resume() else stack.last().restart().resume()
    }

    /**
     * Runs until nothing changes for [quietMs], at most a minute. The looper's clock goes with real
     * time (up to 20 ms a turn), in which the app's background work (stored state, billing, settings) runs.
     */
    fun run(quietMs: Long = 1500): AppDriver {
        var quiet = 0L
        val end = System.currentTimeMillis() + 60_000
        while (quiet < quietMs && System.currentTimeMillis() < end) {
            val start = System.currentTimeMillis()
            Thread.sleep(20)
            val elapsed = System.currentTimeMillis() - start
            // At most 20 ms of the looper's clock a turn, so an activity that the app starts opens
            // before a later delayed step runs, however slow the machine
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(elapsed, 20)))
            val next = shadowOf(app).nextStartedActivity
            val finished = stack.filter { it.get().isFinishing }
            finished.forEach { it.pause().stop().destroy() }
            stack.removeAll(finished)
            if (next != null) open(next) else if (finished.isNotEmpty() && stack.isNotEmpty()) resumeTop()
            quiet = if (next != null || finished.isNotEmpty() || (stack.isNotEmpty() && onScreen(top))) 0 else quiet + elapsed
            if (stack.isEmpty()) break
        }
        return this
    }

    /** The app goes to the background and comes back to the foreground on the same screen. */
    fun backgroundAndReturn(): AppDriver {
        stack.last().pause().stop()
        run(1000)
        resumeTop()
        return run()
    }

    fun back(): AppDriver {
        (top as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: top.onBackPressed()
        return run()
    }

    companion object {
        /**
         * Values that the remote settings' stand-in serves (they override zendavia.properties for the
         * keys the SDK reads remotely). Call before the app is created (@LazyApplication).
         */
        fun remoteSettings(vararg values: Pair<String, Any>) {
            val file = File.createTempFile("remote", ".properties")
            file.writeText(values.joinToString("\n") { "${it.first}=${it.second}" })
            System.setProperty("firebase.remoteconfig.server", file.path)
        }
    }
}
