/*
 * Schedules, cancels and reports a profile's background sync through WorkManager, using the two
 * unique work names a BackgroundSyncScheduleSpec derives from its profile key. Periodic and
 * one-time catch-up requests share the same network constraint and input data, and differ only in
 * request type and name. Any exception from the client becomes a "platformFailure" observation
 * instead of propagating. Status combines the live work of both names with the last worker outcome
 * from BackgroundSyncOutcomeStore.
 */
package com.talbero.app.navis

import android.content.Context
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AndroidBackgroundSyncScheduler(
    context: Context,
    private val workManagerClient: BackgroundSyncWorkManagerClient =
        WorkManagerBackgroundSyncClient(WorkManager.getInstance(context.applicationContext)),
    private val outcomeStore: BackgroundSyncOutcomeStore = BackgroundSyncOutcomeStore(context),
    private val workerClass: Class<out ListenableWorker> = NavisBackgroundSyncWorker::class.java,
) {

    suspend fun configurePeriodic(spec: BackgroundSyncScheduleSpec): BackgroundSyncScheduleObservation {
        // The request is built before the try, so its id is known and returned as workId once
        // enqueueing succeeds.
        val request = PeriodicWorkRequest.Builder(workerClass, spec.intervalMinutes, TimeUnit.MINUTES)
            .setConstraints(constraintsFor(spec))
            .setInputData(NavisBackgroundSyncWorker.inputData(spec.profileKey))
            .addTag(spec.periodicWorkName)
            .build()
        return runCatching {
            workManagerClient.enqueueUniquePeriodicWork(spec.periodicWorkName, request)
            BackgroundSyncScheduleObservation(state = "scheduled", workId = request.id.toString())
        }.getOrElse {
            BackgroundSyncScheduleObservation(state = "platformFailure")
        }
    }

    suspend fun enqueueCatchup(spec: BackgroundSyncScheduleSpec): BackgroundSyncScheduleObservation {
        val request = OneTimeWorkRequest.Builder(workerClass)
            .setConstraints(constraintsFor(spec))
            .setInputData(NavisBackgroundSyncWorker.inputData(spec.profileKey))
            .addTag(spec.catchupWorkName)
            .build()
        return runCatching {
            workManagerClient.enqueueUniqueWork(spec.catchupWorkName, request)
            BackgroundSyncScheduleObservation(state = "enqueued", workId = request.id.toString())
        }.getOrElse {
            BackgroundSyncScheduleObservation(state = "platformFailure")
        }
    }

    suspend fun cancel(profileKey: String): BackgroundSyncScheduleObservation {
        // Only the spec's two work names are read, so the interval and flag values here do not
        // affect what is cancelled.
        val spec = BackgroundSyncScheduleSpec(profileKey, 15L, true)
        return runCatching {
            workManagerClient.cancelUniqueWork(spec.periodicWorkName)
            // Catch-up is cancelled even if periodic work never existed; a throw from either call
            // turns the whole result into "platformFailure".
            workManagerClient.cancelUniqueWork(spec.catchupWorkName)
            BackgroundSyncScheduleObservation(state = "cancelled")
        }.getOrElse {
            BackgroundSyncScheduleObservation(state = "platformFailure")
        }
    }

    suspend fun status(profileKey: String): BackgroundSyncScheduleObservation {
        val spec = BackgroundSyncScheduleSpec(profileKey, 15L, true)
        // The outcome is read before querying WorkManager, so it is still reported when the
        // queries fail or return nothing.
        val lastOutcome = outcomeStore.read(profileKey)
        val infos = mutableListOf<WorkInfo>()
        runCatching {
            // If either query throws, the early return drops any infos already collected.
            infos += workManagerClient.workInfosForUniqueWork(spec.periodicWorkName)
            infos += workManagerClient.workInfosForUniqueWork(spec.catchupWorkName)
        }.getOrElse {
            return BackgroundSyncScheduleObservation(
                state = "statusUnavailable",
                workerResult = lastOutcome?.result,
                workerStopReason = lastOutcome?.stopReason,
            )
        }

        // The entry with the highest observationPriority wins, and ties go to the smaller
        // runAttemptCount. If neither unique name has work, "none" is returned.
        val current = infos
            .maxWithOrNull(compareBy<WorkInfo> { it.state.observationPriority }.thenByDescending { it.runAttemptCount })
            ?: return BackgroundSyncScheduleObservation(
                state = "none",
                workerResult = lastOutcome?.result,
                workerStopReason = lastOutcome?.stopReason,
            )

        return BackgroundSyncScheduleObservation(
            state = current.state.toChannelState(),
            workId = current.id.toString(),
            attemptCount = current.runAttemptCount.coerceAtMost(100),
            workerResult = lastOutcome?.result,
            workerStopReason = lastOutcome?.stopReason,
        )
    }

    private fun constraintsFor(spec: BackgroundSyncScheduleSpec): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(spec.networkType)
            .build()
}

/**
 * Runs the listener on whichever thread completes the future, with no thread hop.
 */
private val directExecutor = Executor { command -> command.run() }

/** Suspends until a WorkManager operation has been acknowledged, rethrowing its failure. */
internal suspend fun Operation.awaitAcknowledgement() = suspendCancellableCoroutine<Unit> { continuation ->
    val future = result
    // The isActive checks stop a cancelled continuation from being resumed; a failure is resumed
    // with exactly what future.get() threw.
    future.addListener(
        {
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
 * Ranks states for status(): with periodic work ENQUEUED (3) and catch-up RUNNING (4), the
 * catch-up work is reported as "running". Finished states rank lowest.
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

internal fun WorkInfo.State.toChannelState(): String =
    when (this) {
        WorkInfo.State.ENQUEUED -> "enqueued"
        WorkInfo.State.RUNNING -> "running"
        WorkInfo.State.BLOCKED -> "blocked"
        WorkInfo.State.CANCELLED -> "cancelled"
        // Finished work reports as "none", the same state as no work, but status() still fills in
        // its workId and attemptCount.
        WorkInfo.State.SUCCEEDED,
        WorkInfo.State.FAILED,
        -> "none"
    }
