package co.lorbemex.android.common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shared main-thread scope. With a plain Job, one failing child cancels the scope and all its
 * other children.
 */
val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())

/**
 * Runs [block] on the main thread in [mainScope].
 */
fun launchMain(block: suspend CoroutineScope.() -> Unit): Job = mainScope.launch(block = block)
