/*
 * Runs one automatic library sync for a profile by booting a headless Flutter engine and calling
 * Dart over a method channel. doWork validates the key and takes a per-profile dispatch gate. It
 * defers if playback is active, then starts a session, waits for Dart's "ready" call and invokes
 * runAutomaticBackgroundSync. Outcomes go to an outcome store and become success, retry or
 * failure. Every exit after the gate is taken releases it and closes the session, and every exit
 * records a timeline entry with category and elapsed time.
 */
package com.talbero.app.navis

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.it_nomads.fluttersecurestorage.FlutterSecureStoragePlugin
import com.rentedor.audioservice.NavisAudioServiceProbe
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import unnamed.ue

private const val backgroundSyncChannelName = "com.talbero.app/background_sync"

/**
 * Eight minutes (480,000 ms), bounding the Dart sync call.
 */
private const val workerTimeoutMillis = 8 * 60 * 1000L

private const val engineReadyTimeoutMillis = 15_000L

/**
 * Bounds each cleanup step, cancel and close, separately.
 */
private const val cancellationCheckpointTimeoutMillis = 10_000L

// Every channel outcome, including errors and missing handlers, completes the call.
private suspend fun MethodChannel.invokeVoidMethod(method: String) {
    // The Dart reply is discarded; callers only need to know the call finished.
    suspendCancellableCoroutine<Unit> { continuation ->
        invokeMethod(
            method,
            null,
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    continuation.resume(Unit)
                }

                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?,
                ) {
                    continuation.resume(Unit)
                }

                override fun notImplemented() {
                    continuation.resume(Unit)
                }
            },
        )
    }
}

// Errors, missing handlers and non-map results resolve to null.
@Suppress("UNCHECKED_CAST")
private suspend fun MethodChannel.invokeMapMethod(
    method: String,
    arguments: Any? = null,
): Map<String, Any?>? =
    suspendCancellableCoroutine { continuation ->
        invokeMethod(
            method,
            arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // The cast checks only that the value is a Map, not its key or value types.
                    continuation.resume(result as? Map<String, Any?>)
                }

                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?,
                ) {
                    continuation.resume(null)
                }

                override fun notImplemented() {
                    continuation.resume(null)
                }
            },
        )
    }

/**
 * Builds fresh instances on each call, so each engine gets its own set.
 */
internal fun backgroundSyncPlugins(): List<FlutterPlugin> =
    listOf(
        JniPlugin(),
        JniFlutterPlugin(),
        FlutterSecureStoragePlugin(),
        ue(),
    )


/** Active playback defers the sync. */
internal fun backgroundSyncPlaybackDeferral(sessionActive: Boolean): BackgroundSyncNativeOutcome? =
    if (sessionActive) BackgroundSyncNativeOutcome("deferredPlayback", "deferredPlayback") else null

/**
 * One headless engine per run. start must come first because runAutomatic and cancel use the
 * channel it creates, while close tolerates a start that never finished.
 */
internal class FlutterEngineBackgroundSyncSession(
    private val context: Context,
) : BackgroundSyncFlutterSession {
    private lateinit var engine: FlutterEngine
    private lateinit var channel: MethodChannel
    private var networkCostChannel: MethodChannel? = null
    private val ready = CompletableDeferred<Unit>()

    override suspend fun start() {
        // The third argument turns off automatic plugin registration, so only
        // backgroundSyncPlugins are attached.
        engine = FlutterEngine(context, null, false)
        channel =
            MethodChannel(
                engine.dartExecutor.binaryMessenger,
                backgroundSyncChannelName,
            )
        backgroundSyncPlugins().forEach { plugin ->
            engine.plugins.add(plugin)
        }
        networkCostChannel = registerNetworkCostChannel(context, engine.dartExecutor.binaryMessenger)
        // Installed before the entrypoint runs so an early "ready" call cannot be missed.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "ready" -> {
                    // A repeated "ready" call is harmless; each one still gets a true reply.
                    if (!ready.isCompleted) {
                        ready.complete(Unit)
                    }
                    result.success(true)
                }
                "isPlaybackActive" -> result.success(NavisAudioServiceProbe.sessionActive())
                else -> result.notImplemented()
            }
        }
        val entrypoint = FlutterInjector.instance().flutterLoader()
        engine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint(entrypoint.findAppBundlePath(), "navisBackgroundSyncEntrypoint"),
            null,
        )
        // After 15 s without "ready" this throws TimeoutCancellationException, which doWork
        // records as a timeout and retries.
        withTimeout(engineReadyTimeoutMillis) { ready.await() }
    }

    override suspend fun runAutomatic(
        profileKey: String,
        workId: String,
        attemptCount: Int,
    ): Map<String, Any?>? =
        withTimeout(workerTimeoutMillis) {
            // A Dart error, missing handler or non-map reply gives null, which doWork reports as
            // category "failure".
            channel.invokeMapMethod(
                "runAutomaticBackgroundSync",
                mapOf(
                    "profileKey" to profileKey,
                    "workId" to workId,
                    "attemptCount" to attemptCount,
                ),
            )
        }

    override suspend fun cancel() {
        channel.invokeVoidMethod("cancel")
    }

    override suspend fun close() {
        networkCostChannel?.setMethodCallHandler(null)
        networkCostChannel = null
        // Guarded because close runs from doWork's finally even if engine construction threw.
        if (::engine.isInitialized) engine.destroy()
    }
}

internal class NavisBackgroundSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * Flutter engine and channel calls belong on the main thread, so the whole run stays there.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Main.immediate) {
        coroutineScope {
            val startedAt = SystemClock.elapsedRealtime()
            StartupWorkerTimeline.record(applicationContext, "workerEntry")
            // Category for the workerExit entry; stays "failure" unless a later step overwrites
            // it.
            var category = "failure"
            try {
                val profileKey = inputData.getString(profileKeyDataKey)
                // A missing or malformed key fails immediately, with no outcome recorded and no
                // gate taken.
                if (profileKey == null || !profileKey.matches(Regex("[0-9a-f]{32}"))) {
                    return@coroutineScope Result.failure()
                }
                val outcomes = BackgroundSyncOutcomeStore(applicationContext)
                // Only one dispatch per profile runs at once. The loser records alreadyDispatching
                // and succeeds, so it is not retried, and it never reaches the release below.
                if (!BackgroundSyncDispatchGate.tryAcquire(applicationContext, profileKey)) {
                    outcomes.record(profileKey, "alreadyDispatching", "alreadyDispatching")
                    category = "noWorkDue"
                    return@coroutineScope Result.success()
                }
                try {
                    // runAttemptCount starts at 0, so counts 0, 1 and 2 run; at 3 RETRY_EXHAUSTED
                    // is recorded and the work fails.
                    if (runAttemptCount >= maxBootstrapAttempts) {
                        val outcome = BackgroundSyncNativeFailure.RETRY_EXHAUSTED.outcome
                        outcomes.record(profileKey, outcome.result, outcome.stopReason)
                        return@coroutineScope Result.failure()
                    }
                    var session: BackgroundSyncFlutterSession? = null
                    try {
                        // Checked before any engine starts; the deferral returns success, not
                        // retry.
                        val playbackOutcome = backgroundSyncPlaybackDeferral(NavisAudioServiceProbe.sessionActive())
                        if (playbackOutcome != null) {
                            category = "deferredPlayback"
                            outcomes.record(profileKey, playbackOutcome.result, playbackOutcome.stopReason)
                            return@coroutineScope Result.success()
                        }
                        val runningSession = BackgroundSyncFlutterSessions.create(applicationContext)
                        // Assigned before start so the catch and finally blocks can cancel and
                        // close a session whose start failed.
                        session = runningSession
                        runningSession.start()
                        // For example, a count of 250 is sent as 100.
                        val attempt = runAttemptCount.coerceAtMost(maxReportedAttemptCount)
                        @Suppress("UNCHECKED_CAST")
                        val result = runningSession.runAutomatic(
                            profileKey = profileKey,
                            workId = id.toString(),
                            attemptCount = attempt,
                        ) as Map<Any?, Any?>?
                        category = result?.get("category") as? String ?: "failure"
                        // Renamed only for the timeline; the directive below uses the raw
                        // category.
                        if (category == "succeeded") {
                            category = "success"
                        }
                        // Stored outcomes are cleared whenever Dart answered, whatever the
                        // category.
                        outcomes.clear(profileKey)
                        // transientFailure retries, permanentFailure fails, and anything else,
                        // including a null result, succeeds.
                        return@coroutineScope when (
                            BackgroundSyncWorkerResultMapper.directiveFor(result?.get("category") as? String)
                        ) {
                            BackgroundSyncWorkerDirective.SUCCESS -> Result.success()
                            BackgroundSyncWorkerDirective.RETRY -> Result.retry()
                            BackgroundSyncWorkerDirective.FAILURE -> Result.failure()
                        }
                    } catch (timeout: TimeoutCancellationException) {
                        // Caught before CancellationException because it is a subclass. It covers
                        // both the ready wait and the sync call.
                        category = "timeout"
                        val outcome = BackgroundSyncNativeFailure.TIMEOUT.outcome
                        outcomes.record(profileKey, outcome.result, outcome.stopReason)
                        cancelCheckpoint(session)
                        return@coroutineScope Result.retry()
                    } catch (error: CancellationException) {
                        val outcome = BackgroundSyncNativeFailure.CANCELLED.outcome
                        outcomes.record(profileKey, outcome.result, outcome.stopReason)
                        cancelCheckpoint(session)
                        // Rethrown so the cancellation propagates instead of becoming a result.
                        throw error
                    } catch (error: Throwable) {
                        // Any other error, including in session creation or start, is retried,
                        // subject to the attempt limit above.
                        val outcome = BackgroundSyncNativeFailure.BOOTSTRAP_FAILURE.outcome
                        outcomes.record(profileKey, outcome.result, outcome.stopReason)
                        cancelCheckpoint(session)
                        return@coroutineScope Result.retry()
                    } finally {
                        // Close the Flutter session even when the worker itself is being cancelled.
                        withContext(NonCancellable + Dispatchers.Main.immediate) {
                            // Close errors and the 10 s timeout are swallowed so they cannot
                            // replace the returned result.
                            runCatching { withTimeout(cancellationCheckpointTimeoutMillis) { session?.close() } }
                        }
                    }
                } finally {
                    // Reached on every path after a successful acquire, including the exhausted
                    // and deferred returns.
                    BackgroundSyncDispatchGate.release(profileKey)
                }
            } finally {
                // Runs for early returns and exceptions alike, recording elapsed milliseconds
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
     * Asks Dart to stop before close. NonCancellable lets this run during worker cancellation, and
     * runCatching swallows any error, including a null or half-started session.
     */
    internal suspend fun cancelCheckpoint(session: BackgroundSyncFlutterSession?) {
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            runCatching { withTimeout(cancellationCheckpointTimeoutMillis) { session?.cancel() } }
        }
    }

    companion object {
        private const val profileKeyDataKey = "profile_key"
        private const val maxBootstrapAttempts = 3
        private const val maxReportedAttemptCount = 100

        /**
         * Builds input under the same key doWork reads; doWork fails any key that is not 32
         * lowercase hex characters.
         */
        fun inputData(profileKey: String): Data {
            return workDataOf(profileKeyDataKey to profileKey)
        }
    }
}
