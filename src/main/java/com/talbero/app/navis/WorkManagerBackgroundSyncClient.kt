package com.talbero.app.navis

import androidx.concurrent.futures.await
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

/**
 * Each call suspends until WorkManager acknowledges the operation or returns its result.
 */
class WorkManagerBackgroundSyncClient(private val workManager: WorkManager) : BackgroundSyncWorkManagerClient {
    override suspend fun cancelUniqueWork(name: String) = awaitAcknowledgement(workManager.cancelUniqueWork(name))
    /**
     * UPDATE applies the new request to existing periodic work of that name without cancelling it.
     */
    override suspend fun enqueueUniquePeriodicWork(name: String, request: PeriodicWorkRequest) = awaitAcknowledgement(workManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, request))
    /**
     * KEEP leaves pending or running work of that name untouched, so repeated calls start no
     * duplicate.
     */
    override suspend fun enqueueUniqueWork(name: String, request: OneTimeWorkRequest) = awaitAcknowledgement(workManager.enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request))
    override suspend fun workInfosForUniqueWork(name: String): List<WorkInfo> = workManager.getWorkInfosForUniqueWork(name).await()
}
