package co.lorbemex.android.common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Shared main-thread scope. With a plain Job, one failing child cancels the scope and all its
 * other children.
 */
val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())
