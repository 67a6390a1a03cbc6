package com.jalrirex.gcam

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (a second of its clock a turn with [advanceClock]) until [condition] holds, ten seconds at most. */
fun waitFor(advanceClock: Boolean = false, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        if (advanceClock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) else shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs [block] off the main thread (the app's stored state answers there) while the main looper goes on. */
fun <T> await(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    waitFor { result.isCompleted }
    return runBlocking { result.await() }
}
