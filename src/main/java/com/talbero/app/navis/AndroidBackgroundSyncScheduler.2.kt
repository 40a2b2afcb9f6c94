package com.talbero.app.navis

import androidx.work.Operation
import androidx.work.WorkInfo
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs the listener on whichever thread completes the future; it only resumes the continuation, so
 * no thread hop is needed.
 */
private val directExecutor = Executor { command -> command.run() }

/** Suspends until a WorkManager operation has been acknowledged, rethrowing its failure. */
internal suspend fun Operation.awaitAcknowledgement() = suspendCancellableCoroutine<Unit> { continuation ->
    val future = result
    future.addListener(
        {
            // The listener fires only once the future is done, so get() returns or rethrows the
            // operation's failure without blocking.
            runCatching { future.get() }
                .onSuccess { if (continuation.isActive) continuation.resume(Unit) }
                .onFailure { failure ->
                    if (continuation.isActive) continuation.resumeWithException(failure)
                }
        },
        directExecutor,
    )
}

/**
 * A higher value wins when several work entries are observed; terminal states all score 0.
 */
internal val WorkInfo.State.observationPriority: Int
    get() = when (this) {
        WorkInfo.State.RUNNING -> 4
        WorkInfo.State.ENQUEUED -> 3
        WorkInfo.State.BLOCKED -> 2
        WorkInfo.State.CANCELLED -> 1
        WorkInfo.State.SUCCEEDED,
        WorkInfo.State.FAILED,
        -> 0
    }

/**
 * Finished states map to "none" because no work remains pending.
 */
internal fun WorkInfo.State.toChannelState(): String =
    when (this) {
        WorkInfo.State.ENQUEUED -> "enqueued"
        WorkInfo.State.RUNNING -> "running"
        WorkInfo.State.BLOCKED -> "blocked"
        WorkInfo.State.CANCELLED -> "cancelled"
        WorkInfo.State.SUCCEEDED,
        WorkInfo.State.FAILED,
        -> "none"
    }
