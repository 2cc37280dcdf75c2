package co.lorbemex.android.common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Shared main-thread scope. With a SupervisorJob, one failing child does not cancel the scope or
 * its other children.
 */
val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

/**
 * Runs [block] on the main thread in [mainScope].
 */
fun launchMain(block: suspend CoroutineScope.() -> Unit): Job = mainScope.launch(block = block)
