/*
 * Completion listener for a Play services task that passes the finished task to
 * handleReviewComplete. It passes along the review manager, activity, callback and router given at
 * construction.
 */
package com.zendavia.jedy_core_sdk

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewManager

class ReviewRequestListener(
    private val manager: ReviewManager,
    private val activity: AppCompatActivity,
    private val callback: () -> Unit,
    private val router: Router
) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        handleReviewComplete(manager, activity, callback, router, task)
    }
}
