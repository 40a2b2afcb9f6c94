package com.talbero.app.navis

import android.content.Context
import java.util.concurrent.TimeUnit
import unnamed.b90
import unnamed.hd1
import unnamed.ia0
import unnamed.nf
import unnamed.qc1
import unnamed.tc1
import unnamed.wh0
import unnamed.wl0
import unnamed.xk0

/**
 * Schedules the periodic and catch-up work for one profile. Platform exceptions come back as a
 * "platformFailure" or "statusUnavailable" observation instead of being thrown.
 */
class AndroidBackgroundSyncScheduler(
    context: Context,
    private val workManagerClient: BackgroundSyncWorkManagerClient =
        WorkManagerBackgroundSyncClient(tc1.a(context.applicationContext)),
    private val outcomeStore: BackgroundSyncOutcomeStore = BackgroundSyncOutcomeStore(context),
    private val workerClass: Class<out b90> = NavisBackgroundSyncWorker::class.java,
) {

    suspend fun configurePeriodic(spec: BackgroundSyncScheduleSpec): BackgroundSyncScheduleObservation {
        val builder = wl0(workerClass)
        val workSpec = builder.c
        val intervalMillis = TimeUnit.MINUTES.toMillis(spec.intervalMinutes)
        val tag = hd1.z
        // Interval and flex are clamped to the platform minimums; flex never exceeds the interval.
        if (intervalMillis < 900000L) {
            ia0.f().i(tag, "Interval duration lesser than minimum allowed value; Changed to 900000")
        }
        // Example: intervalMinutes = 10 gives 600000 ms, raised to 900000. Flex starts from the
        // same clamped value and then stays within 300000..900000, so it is also 900000.
        val interval = intervalMillis.coerceAtLeast(900000L)
        val flex = intervalMillis.coerceAtLeast(900000L)
        if (interval < 900000L) {
            ia0.f().i(tag, "Interval duration lesser than minimum allowed value; Changed to 900000")
        }
        workSpec.h = interval.coerceAtLeast(900000L)
        if (flex < 300000L) {
            ia0.f().i(tag, "Flex duration lesser than minimum allowed value; Changed to 300000")
        }
        if (flex > workSpec.h) {
            ia0.f().i(tag, "Flex duration greater than interval duration; Changed to $interval")
        }
        workSpec.i = flex.coerceIn(300000L, workSpec.h)
        workSpec.j = constraintsFor(spec)
        workSpec.e = NavisBackgroundSyncWorker.inputData(spec.profileKey)
        val tagged = builder.d()
        // The unique work name is also added as a tag on the request.
        tagged.d.add(spec.periodicWorkName)
        val request = tagged.a()
        // Any exception from enqueueing produces "platformFailure" with no work identifier.
        return runCatching {
            workManagerClient.enqueueUniquePeriodicWork(spec.periodicWorkName, request)
            BackgroundSyncScheduleObservation(channelState = "scheduled", workIdentifier = request.a.toString())
        }.getOrElse {
            BackgroundSyncScheduleObservation(channelState = "platformFailure")
        }
    }

    suspend fun enqueueCatchup(spec: BackgroundSyncScheduleSpec): BackgroundSyncScheduleObservation {
        val builder = xk0(workerClass)
        builder.c.j = constraintsFor(spec)
        builder.c.e = NavisBackgroundSyncWorker.inputData(spec.profileKey)
        val tagged = builder.d()
        tagged.d.add(spec.catchupWorkName)
        val request = tagged.a()
        return runCatching {
            workManagerClient.enqueueUniqueWork(spec.catchupWorkName, request)
            BackgroundSyncScheduleObservation(channelState = "enqueued", workIdentifier = request.a.toString())
        }.getOrElse {
            BackgroundSyncScheduleObservation(channelState = "platformFailure")
        }
    }

    suspend fun cancel(profileKey: String): BackgroundSyncScheduleObservation {
        // Only the work names are read from this spec. The interval and flag passed in are not
        // used here.
        val spec = BackgroundSyncScheduleSpec(profileKey, 15L, true)
        return runCatching {
            // If the periodic cancel throws, the catch-up cancel is skipped and "platformFailure"
            // is returned.
            workManagerClient.cancelUniqueWork(spec.periodicWorkName)
            workManagerClient.cancelUniqueWork(spec.catchupWorkName)
            BackgroundSyncScheduleObservation(channelState = "cancelled")
        }.getOrElse {
            BackgroundSyncScheduleObservation(channelState = "platformFailure")
        }
    }

    suspend fun status(profileKey: String): BackgroundSyncScheduleObservation {
        val spec = BackgroundSyncScheduleSpec(profileKey, 15L, true)
        val lastOutcome = outcomeStore.read(profileKey)
        val infos = mutableListOf<qc1>()
        // A failure in either query drops any partial results. The stored last outcome is still
        // reported.
        runCatching {
            infos += workManagerClient.workInfosForUniqueWork(spec.periodicWorkName)
            infos += workManagerClient.workInfosForUniqueWork(spec.catchupWorkName)
        }.getOrElse {
            return BackgroundSyncScheduleObservation(
                channelState = "statusUnavailable",
                lastProductionResult = lastOutcome?.result,
                lastProductionStopReason = lastOutcome?.stopReason,
            )
        }

        // The entry with the lowest observationPriority wins, and ties go to the smaller f. If
        // neither unique name has work, "none" is returned.
        val current = infos
            .minWithOrNull(compareBy<qc1> { it.b.observationPriority }.thenBy { it.f })
            ?: return BackgroundSyncScheduleObservation(
                channelState = "none",
                lastProductionResult = lastOutcome?.result,
                lastProductionStopReason = lastOutcome?.stopReason,
            )

        return BackgroundSyncScheduleObservation(
            channelState = current.b.toChannelState(),
            workIdentifier = current.a.toString(),
            runAttemptCount = current.f.coerceAtMost(100),
            lastProductionResult = lastOutcome?.result,
            lastProductionStopReason = lastOutcome?.stopReason,
        )
    }

    /**
     * Only the network type comes from the spec. Every other argument is fixed.
     */
    private fun constraintsFor(spec: BackgroundSyncScheduleSpec): nf =
        nf(
            wh0(null),
            spec.networkType,
            false,
            false,
            false,
            false,
            -1L,
            -1L,
            emptySet(),
        )
}
