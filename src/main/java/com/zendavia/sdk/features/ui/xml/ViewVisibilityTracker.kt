/*
 * Reports through the callback each change in whether a view is actually seen. The hosting screen
 * must be resumed, and the view must be shown, have a non-empty on-screen rectangle and not lie
 * wholly inside another visible view's rectangle. Lifecycle events set isScreenVisible, while
 * global-layout and scroll listeners on the view's tree trigger rechecks. All paths meet in
 * checkVisibility, which calls back only when the combined result flips.
 */
package com.zendavia.sdk.features.ui.xml

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.children
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Tracks the visibility of a View relative to the screen and a lifecycle owner.
 *
 * This class provides a callback mechanism to notify when the View becomes visible or
 * invisible due to scrolling, view hierarchy changes, or when the lifecycle owner's
 * state changes.
 */
class ViewVisibilityTracker(
    private val view: View,
    private val callback: (isVisible: Boolean) -> Unit
) {
    /**
     * Last value passed to the callback; it starts false, so the first visible result always fires
     * true.
     */
    private var isViewVisible = false
    /**
     * Set by onResume and cleared by onPause; until the first onResume, every check yields
     * invisible.
     */
    private var isScreenVisible = false
    /**
     * Gates checkVisibility, so callbacks that arrive after stopTracking are ignored.
     */
    private var isTracking = true
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var scrollChangeListener: ViewTreeObserver.OnScrollChangedListener? = null
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * Start tracking visibility changes.
     */
    fun startTracking(lifecycleOwner: LifecycleOwner, activity: Activity) {
        isTracking = true
        setupLifecycleObserver(lifecycleOwner, activity)
        setupViewTreeObservers(activity)
    }

    /**
     * Stop tracking and clean up all observers and listeners.
     */
    fun stopTracking(lifecycleOwner: LifecycleOwner) {
        isTracking = false

        // Remove lifecycle observer
        lifecycleObserver?.let {
            // This must be the same owner that was passed to startTracking, otherwise the observer
            // is not found on that lifecycle.
            lifecycleOwner.lifecycle.removeObserver(it)
        }

        // Remove view tree observers
        globalLayoutListener?.let {
            view.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }

        scrollChangeListener?.let {
            view.viewTreeObserver.removeOnScrollChangedListener(it)
        }

        // Clear references
        globalLayoutListener = null
        scrollChangeListener = null
    }

    private fun setupLifecycleObserver(lifecycleOwner: LifecycleOwner, activity: Activity) {
        lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                isScreenVisible = true
                // Post to ensure view is attached and measured
                view.post { checkVisibility(activity) }
            }

            override fun onPause(owner: LifecycleOwner) {
                isScreenVisible = false
                // Runs at once rather than posted, so the false result is delivered during onPause
                // itself.
                checkVisibility(activity)
            }
        }
        // Adding an observer to a lifecycle that is already RESUMED replays onResume, so tracking
        // started on a resumed screen still gets its first check.
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver!!)
    }

    private fun setupViewTreeObservers(activity: Activity) {
        // Listen for layout changes (view added, removed, resized)
        globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            checkVisibility(activity)
        }

        // Listen for scroll changes
        scrollChangeListener = ViewTreeObserver.OnScrollChangedListener {
            checkVisibility(activity)
        }

        view.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        view.viewTreeObserver.addOnScrollChangedListener(scrollChangeListener)
    }

    private fun checkVisibility(activity: Activity) {
        if (!isTracking) return

        // Screen state is checked first, so view geometry is not inspected while paused.
        val newVisibility = isScreenVisible && isViewVisibleOnScreen(view, activity)

        if (newVisibility != isViewVisible) {
            isViewVisible = newVisibility
            callback(isViewVisible)
        }
    }

    /**
     * Determines if a view is currently visible on the screen.
     *
     * A view is considered visible if:
     * 1. The view itself has visibility set to VISIBLE
     * 2. The view or any of its parents don't have visibility set to GONE or INVISIBLE
     * 3. The view is rendered within the bounds of the visible screen area
     * 4. The view is not entirely covered by other visible views
     *
     * @return true if the view is currently visible on the screen, false otherwise
     */
    private fun isViewVisibleOnScreen(view: View, activity: Activity): Boolean {
        // 1. Check if the view itself is visible
        if (!view.isShown) {
            return false
        }

        // 2. Check if view is rendered on screen (within screen bounds)
        val viewRect = Rect()
        // getGlobalVisibleRect returns false when no part of the view is visible, and otherwise
        // clips viewRect to the visible part in window coordinates.
        val isVisibleInWindow = view.getGlobalVisibleRect(viewRect)

        if (!isVisibleInWindow || viewRect.width() <= 0 || viewRect.height() <= 0) {
            return false
        }

        // 3. Check if view is hidden behind other visible views
        val decorView = activity.findViewById<ViewGroup>(android.R.id.content)
        return !isCoveredByOtherViews(view, viewRect, decorView)
    }

    /**
     * Recursively checks if a view is completely covered by other views in the hierarchy.
     */
    private fun isCoveredByOtherViews(
        targetView: View,
        targetRect: Rect,
        parent: ViewGroup
    ): Boolean {
        for (i in 0 until parent.childCount) {
            val child = parent.children.elementAt(i)

            // Skip invisible views
            if (child.visibility != View.VISIBLE) continue

            // Skip the target view itself; an ancestor is no cover, but its other children may be
            if (isViewOrAncestor(child, targetView)) {
                if (child !== targetView && child is ViewGroup && isCoveredByOtherViews(targetView, targetRect, child)) {
                    return true
                }
                continue
            }

            // Check whether this child's visible area contains the target
            val childRect = Rect()
            val childIsVisible = child.getGlobalVisibleRect(childRect)

            // Only full containment counts: several views that together cover the target without
            // any one of them containing it leave it visible. For example, a 0,0-100,100 child
            // covers a 10,10-50,50 target, but a 0,0-40,100 child does not.
            if (childIsVisible && childRect.contains(targetRect)) {
                return true // Our target is entirely covered
            }

            // A container may hold descendants that cover the target
            if (child is ViewGroup && isCoveredByOtherViews(targetView, targetRect, child)) {
                return true
            }
        }
        return false
    }

    /**
     * Determines if the given view is the target view itself or an ancestor of the target view.
     *
     * In Android's view hierarchy, a parent view contains child views. This function checks if the
     * given `potentialAncestor` is either the `targetView` itself or an ancestor of the `targetView`
     * in the view hierarchy.
     *
     * @param potentialAncestor The view that might be an ancestor of the target view
     * @param targetView The descendant view to check
     * @return True if potentialAncestor is the target view itself or any ancestor of it
     */
    private fun isViewOrAncestor(
        potentialAncestor: View,
        targetView: View
    ): Boolean {
        var current: View? = targetView
        while (current != null) {
            if (current === potentialAncestor) return true
            // The walk stops when a parent is not a View, as at the top of the window's hierarchy.
            current = current.parent as? View
        }
        return false
    }
}
