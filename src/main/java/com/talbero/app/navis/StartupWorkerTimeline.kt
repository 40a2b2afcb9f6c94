/*
 * Keeps a rolling JSON-lines log of worker entry and exit events in app-private storage, written
 * under an exclusive lock on a separate lock file. Each call rereads the log, keeps its last 99
 * lines and rewrites the whole file with the new record appended, so the file holds at most 100
 * records. Any error, including failing to get the lock, is swallowed with one warning.
 */
package com.talbero.app.navis

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import org.json.JSONObject

/** Appends worker entry and exit events to a small local log file. */
internal object StartupWorkerTimeline {
    private val outcomes = setOf(
        "success", "failure", "timeout", "deferredPlayback", "noWorkDue", "deferredPolicy",
        "credentialUnavailable", "deferredSetup", "deferredUpgrade", "leaseHeld",
        "permanentFailure", "transientFailure", "stoppedBySystem",
    )
    fun record(context: Context, event: String, outcome: String? = null, elapsedMs: Long? = null) {
        // Any other event name returns without touching either file.
        if (event !in setOf("workerEntry", "workerExit")) return
        runCatching {
            RandomAccessFile(File(context.filesDir, "startup-worker.lock"), "rw")
                .use { lockFile -> lockFile.channel.lock().use {
                    val file = File(context.filesDir, "startup-worker.jsonl")
                    // A file over 32,768 bytes is not read, so the log resets to just the new
                    // record.
                    val lines = if (file.exists() && file.length() <= 32_768) file.readLines().takeLast(99) else emptyList()
                    val record = JSONObject().put("at", Instant.now().toString()).put("event", event)
                    // An unknown outcome is stored as "failure".
                    outcome?.let { record.put("outcome", if (it in outcomes) it else "failure") }
                    // Negative values are stored as 0.
                    elapsedMs?.let { record.put("elapsedMs", it.coerceIn(0, 1_000_000_000)) }
                    file.writeText((lines + record.toString()).joinToString(separator = "\n", postfix = "\n"))
                }
                }
        }.onFailure { Log.w("NavisStartup", "Worker startup details unavailable") }
    }
}
