/*
 * Carries a schedule state with optional work id, attempt count and worker outcome; toMap exposes
 * each property under its own name, keeping nulls as entries.
 */
package com.talbero.app.navis

internal data class BackgroundSyncScheduleObservation(
    val available: Boolean = true,
    val state: String,
    val workId: String? = null,
    val attemptCount: Int = 0,
    val workerResult: String? = null,
    val workerStopReason: String? = null,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "available" to available,
        "state" to state,
        "workId" to workId,
        "attemptCount" to attemptCount,
        "workerResult" to workerResult,
        "workerStopReason" to workerStopReason,
    )
}
