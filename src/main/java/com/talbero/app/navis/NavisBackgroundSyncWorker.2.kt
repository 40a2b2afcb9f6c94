package com.talbero.app.navis

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.rentedor.audioservice.NavisAudioServiceProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class NavisBackgroundSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.Main.immediate) {
        coroutineScope {
            val startedAt = SystemClock.elapsedRealtime()
            StartupWorkerTimeline.record(applicationContext, "workerEntry")
            var category = "failure"
            try {
                val profileKey = inputData.getString(profileKeyDataKey)
                // The key must be exactly 32 lowercase hex characters. A bad or missing key fails
                // before any outcome store or gate is touched.
                if (profileKey == null || !profileKey.matches(Regex("[0-9a-f]{32}"))) {
                    return@coroutineScope Result.failure()
                }
                val outcomes = BackgroundSyncOutcomeStore(applicationContext)
                if (!BackgroundSyncDispatchGate.tryAcquire(applicationContext, profileKey)) {
                    outcomes.record(profileKey, "alreadyDispatching", "alreadyDispatching")
                    // A concurrent dispatch for the same key returns success so WorkManager does
                    // not schedule a retry on top of it.
                    category = "noWorkDue"
                    return@coroutineScope Result.success()
                }
                try {
                    // runAttemptCount starts at 0. Runs 0, 1 and 2 proceed, and the fourth run
                    // (count 3) fails without starting a session.
                    if (runAttemptCount >= maxBootstrapAttempts) {
                        val outcome = BackgroundSyncNativeFailure.RETRY_EXHAUSTED.outcome
                        outcomes.record(profileKey, outcome.result, outcome.stopReason)
                        return@coroutineScope Result.failure()
                    }
                    var session: BackgroundSyncFlutterSession? = null
                    try {
                        val playbackOutcome = backgroundSyncPlaybackDeferral(NavisAudioServiceProbe.sessionActive())
                        if (playbackOutcome != null) {
                            category = "deferredPlayback"
                            outcomes.record(profileKey, playbackOutcome.result, playbackOutcome.stopReason)
                            return@coroutineScope Result.success()
                        }
                        val runningSession = BackgroundSyncFlutterSessions.create(applicationContext)
                        session = runningSession
                        runningSession.start()
                        // Caps the value passed to the session at 100.
                        val attempt = runAttemptCount.coerceAtMost(maxReportedAttemptCount)
                        @Suppress("UNCHECKED_CAST")
                        val result = runningSession.runAutomatic(
                            profileKey = profileKey,
                            workRequestId = id.toString(),
                            attempt = attempt,
                        ) as Map<Any?, Any?>?
                        category = result?.get("category") as? String ?: "failure"
                        // This only renames the timeline label. The directive below still reads
                        // the raw category.
                        if (category == "succeeded") {
                            category = "success"
                        }
                        // Any stored failure outcome is cleared once a run completes, whatever the
                        // directive.
                        outcomes.clear(profileKey)
                        return@coroutineScope when (
                            BackgroundSyncWorkerResultMapper.directiveFor(result?.get("category") as? String)
                        ) {
                            BackgroundSyncWorkerDirective.SUCCESS -> Result.success()
                            BackgroundSyncWorkerDirective.RETRY -> Result.retry()
                            BackgroundSyncWorkerDirective.FAILURE -> Result.failure()
                        }
                    } catch (timeout: TimeoutCancellationException) {
                        category = "timeout"
                        val outcome = BackgroundSyncNativeFailure.TIMEOUT.outcome
                        outcomes.record(profileKey, outcome.result, outcome.stopReason)
                        cancelCheckpoint(session)
                        return@coroutineScope Result.retry()
                    } catch (error: CancellationException) {
                        val outcome = BackgroundSyncNativeFailure.CANCELLED.outcome
                        outcomes.record(profileKey, outcome.result, outcome.stopReason)
                        cancelCheckpoint(session)
                        throw error
                    } catch (error: Throwable) {
                        val outcome = BackgroundSyncNativeFailure.BOOTSTRAP_FAILURE.outcome
                        outcomes.record(profileKey, outcome.result, outcome.stopReason)
                        cancelCheckpoint(session)
                        return@coroutineScope Result.retry()
                    } finally {
                        // Close the Flutter session even when the worker itself is being cancelled.
                        withContext(NonCancellable + Dispatchers.Main.immediate) {
                            // The session is null if creation threw. The 10 s cap and runCatching
                            // keep a hung or failing close from blocking exit or replacing the
                            // result.
                            runCatching { withTimeout(10_000) { session?.close() } }
                        }
                    }
                } finally {
                    // Runs on every exit after a successful tryAcquire, including early returns
                    // and rethrown cancellation, so the key is never left held.
                    BackgroundSyncDispatchGate.release(profileKey)
                }
            } finally {
                // Recorded on every path, including early returns, with the elapsed milliseconds
                // since entry.
                StartupWorkerTimeline.record(
                    applicationContext,
                    "workerExit",
                    category,
                    SystemClock.elapsedRealtime() - startedAt,
                )
            }
        }
    }

    /**
     * NonCancellable lets cancel still run when called from the cancellation handler. Failures and
     * timeouts are swallowed.
     */
    internal suspend fun cancelCheckpoint(session: BackgroundSyncFlutterSession?) {
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            runCatching { withTimeout(10_000) { session?.cancel() } }
        }
    }

    companion object {
        private const val profileKeyDataKey = "profile_key"
        private const val maxBootstrapAttempts = 3
        private const val maxReportedAttemptCount = 100

        fun inputData(profileKey: String): Data {
            return workDataOf(profileKeyDataKey to profileKey)
        }
    }
}
