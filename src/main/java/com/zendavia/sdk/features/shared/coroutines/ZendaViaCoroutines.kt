/*
 * Gathers the standard coroutine dispatchers behind getters, plus one long-lived scope.
 * applicationScope runs on the immediate main dispatcher with a SupervisorJob, so a failing child
 * coroutine cancels neither the scope nor its siblings.
 */
package com.zendavia.sdk.features.shared.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob

object ZendaViaCoroutines {

    val ioDispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    val mainDispatcher: MainCoroutineDispatcher
        get() = Dispatchers.Main

    val defaultDispatcher: CoroutineDispatcher
        get() = Dispatchers.Default

    val mainImmediateDispatcher: MainCoroutineDispatcher
        get() = Dispatchers.Main.immediate

    val applicationScope: CoroutineScope = CoroutineScope(mainImmediateDispatcher + SupervisorJob())
}
