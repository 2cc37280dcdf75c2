/*
 * Creates a child scope whose job has this scope's job as its parent, so cancelling the parent
 * cancels the child.
 */
package com.twilio.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * By default a SupervisorJob, so one failing child does not cancel its siblings; throws if this
 * scope has no Job.
 */
fun CoroutineScope.newChildCoroutineScope(
    context: CoroutineContext = EmptyCoroutineContext,
    jobFactory: (Job) -> Job = ::SupervisorJob,
): CoroutineScope =
    CoroutineScope(newCoroutineContext(context + jobFactory(coroutineContext.job)))
