/*
 * Suspend wrapper over WorkManager's name-based operations: it enqueues unique periodic or
 * one-time work, reads its WorkInfo list, and cancels it.
 */
package com.talbero.app.navis

import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo

interface BackgroundSyncWorkManagerClient {
    suspend fun enqueueUniquePeriodicWork(
        name: String,
        request: PeriodicWorkRequest,
    )

    suspend fun enqueueUniqueWork(
        name: String,
        request: OneTimeWorkRequest,
    )

    suspend fun workInfosForUniqueWork(name: String): List<WorkInfo>

    suspend fun cancelUniqueWork(name: String)
}
