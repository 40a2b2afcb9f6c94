package com.talbero.app.navis

import unnamed.qc1
import unnamed.xl0
import unnamed.yk0

/**
 * Every operation targets work by unique name, so one name addresses one piece of work.
 */
interface BackgroundSyncWorkManagerClient {
    suspend fun enqueueUniquePeriodicWork(
        name: String,
        request: xl0,
    )

    suspend fun enqueueUniqueWork(
        name: String,
        request: yk0,
    )

    suspend fun workInfosForUniqueWork(name: String): List<qc1>

    suspend fun cancelUniqueWork(name: String)
}
