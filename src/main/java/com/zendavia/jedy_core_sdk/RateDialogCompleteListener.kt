/*
 * Completion listener for a Play services task that passes the finished task, with the callback,
 * router and activity given at construction, to handleRateComplete.
 */
package com.zendavia.jedy_core_sdk

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class RateDialogCompleteListener(
    private val callback: () -> Unit,
    private val router: Router,
    private val activity: AppCompatActivity
) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        handleRateComplete(callback, router, activity, task)
    }
}
