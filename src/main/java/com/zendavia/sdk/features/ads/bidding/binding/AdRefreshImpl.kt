/*
 * Refreshes an ad placement once its view has appeared a set number of times or has stayed visible
 * for a set total time. setupRefresh keeps per-placement state in a concurrent map and watches the
 * view's visibility. It starts a coroutine timer when the view shows, and pauses the timer when
 * the view hides, keeping the unspent time. Either trigger cleans up the state, drops it from the
 * map and calls onRefreshTriggered with a callback that re-seeds the placement. A lifecycle
 * observer cancels the timer and stops tracking when the owner is destroyed.
 */
package com.zendavia.sdk.features.ads.bidding.binding

import android.app.Activity
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.zendavia.sdk.features.ui.xml.ViewVisibilityTracker
import com.zendavia.sdk.features.ui.xml.trackVisibility
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

internal class AdRefreshImpl : AdRefresh {

    // Store refresh state for each placement
    private val refreshStates = ConcurrentHashMap<String, AdRefreshState>()

    override fun setupRefresh(
        placement: String,
        adView: View,
        refreshInterval: Long,
        refreshAfterAppearances: Int,
        lifecycleOwner: LifecycleOwner,
        activity: Activity,
        onRefreshTriggered: (callback: AdRefreshFailedCallback) -> Unit
    ) {
        // Retrieve or initialize refresh state
        var refreshState = refreshStates[placement] ?: run {
            val newState = AdRefreshState(
                remainingTime = refreshInterval,
                remainingAppearances = refreshAfterAppearances
            )
            // If another thread inserted first, putIfAbsent returns that entry, so both callers
            // share one state object.
            refreshStates.putIfAbsent(placement, newState) ?: newState
        }

        Timber.d("Setting up refresh for placement: $placement, interval: ${refreshState.remainingTime} ms, remaining appearances: ${refreshState.remainingAppearances}")

        // Meant for the refresh receiver to call on failure: it stores a fresh state with the full
        // interval and one appearance, and reassigns the captured variable so the visibility
        // lambda reads the new state.
        val callback = AdRefreshFailedCallback {
            val newState = AdRefreshState(
                remainingTime = refreshInterval,
                remainingAppearances = 1
            )
            refreshStates[placement] = newState
            refreshState = newState
        }

        // The observer gets the state as it is now, so a state swapped in later by the failure
        // callback is not the one it cleans up.
        registerCleanupObserver(placement, lifecycleOwner, refreshState)

        // Observe visibility of the ad view
        refreshState.visibilityTracker = adView.trackVisibility(lifecycleOwner, activity, onVisibilityChanged = { isVisible ->
            if (!isVisible) {
                pauseTimer(placement, refreshState)
            } else {
                // With refreshAfterAppearances 2, the first two appearances leave 1 and 0 and run
                // the timer, and the third reaches -1 and triggers, so the refresh lands on
                // appearance N+1.
                refreshState.remainingAppearances -= 1
                if (refreshState.remainingAppearances < 0) {
                    Timber.d("Appearance-based refresh triggered for placement $placement")

                    refreshState.cleanup(lifecycleOwner)
                    refreshStates.remove(placement)

                    onRefreshTriggered(callback)
                } else {
                    // The timer resumes from remainingTime, not the full interval, so visible time
                    // accumulates across appearances.
                    startTimer(placement, refreshState, lifecycleOwner) {
                        refreshState.cleanup(lifecycleOwner)
                        refreshStates.remove(placement)

                        onRefreshTriggered(callback)
                    }
                }
            }
        })
    }

    private fun startTimer(
        placement: String,
        refreshState: AdRefreshState,
        lifecycleOwner: LifecycleOwner,
        onRefreshTriggered: () -> Unit
    ) {
        // Guards against a repeated visible report resetting startTime and launching a second job.
        if (refreshState.isTimerRunning) return

        Timber.d("Starting timer for placement $placement, remaining time: ${refreshState.remainingTime}ms")

        refreshState.isTimerRunning = true
        refreshState.startTime = System.currentTimeMillis()
        // Launching in lifecycleScope also cancels the delay when the owner is destroyed.
        refreshState.timeBasedJob = lifecycleOwner.lifecycleScope.launch {
            // Wait out the remaining time, then trigger the refresh
            delay(refreshState.remainingTime)
            refreshState.isTimerRunning = false
            onRefreshTriggered()
        }
    }

    private fun pauseTimer(placement: String, refreshState: AdRefreshState) {
        if (!refreshState.isTimerRunning) return

        refreshState.isTimerRunning = false
        refreshState.timeBasedJob?.cancel()
        // Example: 30000 ms remaining and 12000 ms visible leaves 18000 ms; coerceAtLeast keeps it
        // at 0 if the delay had already run out.
        val elapsedTime = System.currentTimeMillis() - refreshState.startTime
        refreshState.remainingTime =
            (refreshState.remainingTime - elapsedTime).coerceAtLeast(0)

        Timber.d("Paused timer for placement $placement, remaining time: ${refreshState.remainingTime}ms")
    }
    private fun registerCleanupObserver(
        placement: String,
        lifecycleOwner: LifecycleOwner,
        refreshState: AdRefreshState
    ) {
        val cleanupObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // A running timer is paused with its time left saved, so a later setupRefresh for
                // this placement starts it again from there.
                pauseTimer(placement, refreshState)
                refreshState.cleanup(lifecycleOwner)
                // The observer removes itself, so it runs at most once per setupRefresh call.
                lifecycleOwner.lifecycle.removeObserver(this)
            }
        }
        lifecycleOwner.lifecycle.addObserver(cleanupObserver)
    }

    /**
     * All times are milliseconds; startTime is the wall-clock moment the current timer run began.
     */
    private data class AdRefreshState(
        var timeBasedJob: Job? = null,
        var visibilityTracker: ViewVisibilityTracker? = null,
        var remainingTime: Long = 0,
        var remainingAppearances: Int = 0,
        var isTimerRunning: Boolean = false,
        var startTime: Long = 0
    ) {
        fun cleanup(lifecycleOwner: LifecycleOwner) {
            timeBasedJob?.cancel()
            visibilityTracker?.stopTracking(lifecycleOwner)
        }
    }
}
