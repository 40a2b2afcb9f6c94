/*
 * Adapts WorkManager to the BackgroundSyncWorkManagerClient interface as suspend functions. Each
 * function suspends on the Operation or future that WorkManager returns.
 */
package com.talbero.app.navis

import androidx.concurrent.futures.await
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

class WorkManagerBackgroundSyncClient(private val workManager: WorkManager) : BackgroundSyncWorkManagerClient {
    override suspend fun cancelUniqueWork(name: String) = workManager.cancelUniqueWork(name).awaitAcknowledgement()
    /**
     * UPDATE applies the new request to periodic work already scheduled under that name instead of
     * replacing it.
     */
    override suspend fun enqueueUniquePeriodicWork(name: String, request: PeriodicWorkRequest) = workManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, request).awaitAcknowledgement()
    /**
     * KEEP drops the new request while unfinished work of that name exists.
     */
    override suspend fun enqueueUniqueWork(name: String, request: OneTimeWorkRequest) = workManager.enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request).awaitAcknowledgement()
    override suspend fun workInfosForUniqueWork(name: String): List<WorkInfo> = workManager.getWorkInfosForUniqueWork(name).await()
}
