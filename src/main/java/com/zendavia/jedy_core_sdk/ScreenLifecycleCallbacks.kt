/*
 * Tracks the current activity and fragment for the SDK and reports screen views to
 * AnalyticsManager. Activity creation and start pass the activity to onActivityChange. Fragment
 * callbacks are registered on the AppCompat fragment manager at start and removed at stop, so
 * fragments are tracked only while their activity is started. A fragment pause, an activity stop
 * or an activity destroy reports null as the current fragment. Screen names come from
 * namesOfScreens and fall back to the simple class name.
 */
package com.zendavia.jedy_core_sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zendavia.jedy_core_sdk.providers.analytics.AnalyticsManager

class ScreenLifecycleCallbacks(
    private val namesOfScreens: Map<Class<out Any>, String>,
    private val onActivityChange: (Activity) -> Unit,
    private val onFragmentChange: (Fragment?) -> Unit
) : Application.ActivityLifecycleCallbacks {

    private val fragmentLifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            super.onFragmentPaused(fm, f)
            onFragmentChange.invoke(null)
        }

        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
            super.onFragmentStarted(fm, f)
            onFragmentChange.invoke(f)
            // The lookup uses the exact runtime class, so a subclass of a mapped fragment falls
            // back to its own simple name.
            val screenName = namesOfScreens[f.javaClass] ?: f.javaClass.simpleName
            AnalyticsManager.screenName(
                name = screenName,
                className = f.javaClass.simpleName
            )
        }

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        onActivityChange.invoke(activity)
        Router.getInstance(activity).apply {
            setMainActivityBackPressedListener(activity = activity)
            onActivityCreated(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        onActivityChange.invoke(activity)

        if(activity is AppCompatActivity) {
            // Passing true registers recursively, so fragments nested inside other fragments are
            // reported too.
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
                fragmentLifecycleCallbacks,
                true
            )
        }

        val screenName = namesOfScreens[activity.javaClass] ?: activity.javaClass.simpleName
        AnalyticsManager.screenName(
            name = screenName,
            className = activity.javaClass.simpleName
        )
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        onFragmentChange.invoke(null)
        if(activity is AppCompatActivity) {
            // This pairs with the registration in onActivityStarted, so one activity does not
            // collect duplicate callbacks over repeated start and stop cycles.
            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        onFragmentChange.invoke(null)
    }
}
