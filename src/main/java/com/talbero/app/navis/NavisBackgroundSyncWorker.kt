package com.talbero.app.navis

import android.content.Context
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.it_nomads.fluttersecurestorage.FlutterSecureStoragePlugin
import com.rentedor.audioservice.NavisAudioServiceProbe
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import unnamed.dg0
import unnamed.eg0
import unnamed.ov
import unnamed.pw
import unnamed.s2
import unnamed.th
import unnamed.ue
import unnamed.vw

private const val backgroundSyncChannelName = "com.talbero.app/background_sync"

/**
 * 8 * 60 * 1000 = 480,000 ms, the cap on one automatic run.
 */
private const val workerTimeoutMillis = 8 * 60 * 1000L

private const val engineReadyTimeoutMillis = 15_000L

private const val cancellationCheckpointTimeoutMillis = 10_000L

// Every channel outcome, including errors and missing handlers, completes the call.
private suspend fun eg0.invokeVoidMethod(method: String) {
    suspendCancellableCoroutine<Unit> { continuation ->
        a(
            method,
            null,
            object : dg0 {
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
private suspend fun eg0.invokeMapMethod(
    method: String,
    arguments: Any? = null,
): Map<String, Any?>? =
    suspendCancellableCoroutine { continuation ->
        a(
            method,
            arguments,
            object : dg0 {
                override fun success(result: Any?) {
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
 * Registered on the headless engine before its Dart entrypoint starts.
 */
internal fun backgroundSyncPlugins(): List<vw> =
    listOf(
        JniPlugin(),
        JniFlutterPlugin(),
        FlutterSecureStoragePlugin(),
        ue(),
    )


/** Active playback defers the sync. */
internal fun backgroundSyncPlaybackDeferral(sessionActive: Boolean): BackgroundSyncNativeOutcome? =
    if (sessionActive) BackgroundSyncNativeOutcome("deferredPlayback", "deferredPlayback") else null

private class FlutterEngineBackgroundSyncSession(
    private val context: Context,
) : BackgroundSyncFlutterSession {
    private lateinit var engine: ov
    /**
     * Calling runAutomatic() or cancel() before start() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: eg0
    private var networkCostChannel: eg0? = null
    private val ready = CompletableDeferred<Unit>()

    override suspend fun start() {
        engine = ov(context, false)
        channel =
            eg0(
                engine.c.n,
                backgroundSyncChannelName,
            )
        backgroundSyncPlugins().forEach { plugin ->
            engine.d.a(plugin)
        }
        networkCostChannel = registerNetworkCostChannel(context, engine.c.n)
        // The handler is installed before the entrypoint runs, so an early "ready" call is not
        // missed.
        channel.b { call, result ->
            when (call.a) {
                "ready" -> {
                    // Repeated "ready" calls are still answered, but the deferred completes only
                    // once.
                    if (!ready.isCompleted) {
                        ready.complete(Unit)
                    }
                    result.success(true)
                }
                "isPlaybackActive" -> result.success(NavisAudioServiceProbe.sessionActive())
                else -> result.notImplemented()
            }
        }
        val entrypoint = s2.M().c as pw
        engine.c.b(
            th(entrypoint.e.e as String, "navisBackgroundSyncEntrypoint"),
            null,
        )
        // Throws TimeoutCancellationException if Dart does not call "ready" within 15 seconds.
        withTimeout(engineReadyTimeoutMillis) { ready.await() }
    }

    override suspend fun runAutomatic(
        profileKey: String,
        workId: String,
        attemptCount: Int,
    ): Map<String, Any?>? =
        withTimeout(workerTimeoutMillis) {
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
        // Nulling the field makes a repeated close() skip this handler.
        networkCostChannel?.b(null)
        networkCostChannel = null
        // If start() failed before creating the engine, this skips the
        // UninitializedPropertyAccessException.
        if (::engine.isInitialized) engine.a()
    }
}
