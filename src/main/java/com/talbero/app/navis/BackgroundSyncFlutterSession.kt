package com.talbero.app.navis

/** A Flutter session that runs automatic background sync. */
internal interface BackgroundSyncFlutterSession {
    suspend fun start()
    /**
     * Runs one automatic sync attempt and returns its result map.
     */
    suspend fun runAutomatic(profileKey: String, workId: String, attemptCount: Int): Map<String, Any?>?
    suspend fun cancel()
    suspend fun close()
}
