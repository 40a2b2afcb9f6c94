package com.talbero.app.navis

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.rentedor.audioservice.NavisAudioService
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val key = "0123456789abcdef0123456789abcdef"
    private val channel = "com.talbero.app/background_sync"

    @Before
    fun initialiseWorkManager() {
        startProcess()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After
    fun forgetDart() {
        DartExecutor.entrypoints.clear()
    }

    private var metered: Any? = null
    @Volatile private var entrypointRuns = 0

    /** Plays the Dart entrypoint: calls "ready" unless [category] is null, then answers runAutomaticBackgroundSync. */
    private fun dartAnswers(category: String?) {
        DartExecutor.entrypoints["navisBackgroundSyncEntrypoint"] = java.util.function.Consumer { dart ->
            entrypointRuns++
            metered = Reply().also { dart.invokePlatform("com.talbero.app/network_cost", MethodCall("isActiveNetworkMetered", null), it) }.value
            dart.setDartHandler(channel) { call, result ->
                assertEquals(key, call.argument<String>("profileKey"))
                result.success(mapOf("category" to category))
            }
            if (category != null) dart.invokePlatform(channel, MethodCall("ready", null), Reply())
        }
    }

    private fun outcome() = BackgroundSyncOutcomeStore(context).read(key)

    @Test
    fun schedulesThroughTheChannel() {
        val engine = launchMainActivity().get().flutterEngine!!
        val scheduled = engine.call(channel, "configurePeriodic", mapOf("profileKey" to key, "intervalMinutes" to 15, "unmeteredOnly" to false)).value as Map<*, *>
        assertEquals("scheduled", scheduled["state"])
        val status = engine.call(channel, "status", mapOf("profileKey" to key)).value as Map<*, *>
        assertEquals("enqueued", status["state"])
        assertEquals(scheduled["workId"], status["workId"])
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("navis.library.automatic.$key.v1").get()
        assertEquals(scheduled["workId"], infos.single().id.toString())
        // A finished catch-up does not hide the periodic work that is still pending.
        engine.call(channel, "enqueueCatchup", mapOf("profileKey" to key, "unmeteredOnly" to true))
        WorkManager.getInstance(context).cancelUniqueWork("navis.library.catchup.$key.v1").result.get()
        assertEquals(status, engine.call(channel, "status", mapOf("profileKey" to key)).value)
        assertEquals("cancelled", (engine.call(channel, "cancel", mapOf("profileKey" to key)).value as Map<*, *>)["state"])
        assertEquals("cancelled", (engine.call(channel, "status", mapOf("profileKey" to key)).value as Map<*, *>)["state"])

        assertEquals("INVALID_ARGUMENT", engine.call(channel, "status", mapOf("profileKey" to "NOT-A-KEY")).code)
        assertEquals("INVALID_ARGUMENT", engine.call(channel, "configurePeriodic", mapOf("profileKey" to key, "intervalMinutes" to 15)).code)
        assertEquals("INVALID_ARGUMENT", engine.call(channel, "configurePeriodic", mapOf("profileKey" to key, "intervalMinutes" to 45, "unmeteredOnly" to true)).code)
    }

    @Test
    fun workManagerRunsTheWorkerThroughTheFlutterSession() {
        dartAnswers("succeeded")
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED),
        )
        BackgroundSyncOutcomeStore(context).record(key, "transientFailure", "bootstrapFailure")
        val observation = runBlocking {
            AndroidBackgroundSyncScheduler(context).enqueueCatchup(BackgroundSyncScheduleSpec(key, 15, false))
        }
        val id = UUID.fromString(observation.workId)
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        val workManager = WorkManager.getInstance(context)
        runMainLooperUntil { workManager.getWorkInfoById(id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(id).get()!!.state)
        assertNull(outcome())
        assertEquals(true, metered)
        val timeline = File(context.filesDir, "startup-worker.jsonl").readLines()
        assertTrue(timeline[0].contains("\"event\":\"workerEntry\""))
        assertTrue(timeline[1].contains("\"event\":\"workerExit\"") && timeline[1].contains("\"outcome\":\"success\""))
    }

    private fun worker(runAttemptCount: Int = 0) = TestListenableWorkerBuilder<NavisBackgroundSyncWorker>(context)
        .setInputData(NavisBackgroundSyncWorker.inputData(key))
        .setRunAttemptCount(runAttemptCount)
        .build()

    private fun runWorker(runAttemptCount: Int = 0): ListenableWorker.Result {
        val result = worker(runAttemptCount).startWork()
        runMainLooperUntil(step = 1_000) { result.isDone }
        return result.get()
    }

    @Test
    fun workerBranches() {
        dartAnswers("succeeded")
        assertEquals(ListenableWorker.Result.failure(), runWorker(runAttemptCount = 3))
        assertEquals(BackgroundSyncOutcomeStore.Outcome("bootstrapRetryExhausted", "retryCapReached"), outcome())

        assertTrue(BackgroundSyncDispatchGate.tryAcquire(context, key))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("alreadyDispatching", outcome()!!.result)
        BackgroundSyncDispatchGate.release(key)

        dartAnswers(null)
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals(BackgroundSyncOutcomeStore.Outcome("engineTimeout", "engineTimeout"), outcome())
        // WorkManager stops a worker by cancelling its future; here while its engine starts.
        val runs = entrypointRuns
        val stopped = worker().startWork()
        runMainLooperUntil { entrypointRuns > runs }
        stopped.cancel(true)
        runMainLooperUntil { outcome()!!.result == "stoppedBySystem" }
        assertTrue(BackgroundSyncDispatchGate.tryAcquire(context, key))
        BackgroundSyncDispatchGate.release(key)

        dartAnswers("transientFailure")
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        dartAnswers("permanentFailure")
        assertEquals(ListenableWorker.Result.failure(), runWorker())

        val engine = launchMainActivity().get().flutterEngine!!
        Robolectric.buildService(NavisAudioService::class.java).create()
        engine.call("com.rentedor.audioservice/handler", "setState", mapOf("playing" to true, "processingState" to "ready"))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(BackgroundSyncOutcomeStore.Outcome("deferredPlayback", "deferredPlayback"), outcome())
    }
}
