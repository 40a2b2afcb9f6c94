package com.talbero.app.navis

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import com.rentedor.audioservice.AudioService
import com.rentedor.audioservice.AudioServicePlugin
import com.rentedor.audioservice.NavisAudioService
import com.rentedor.audioservice.NavisAudioServiceProbe
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val navisService = ComponentName(app, NavisAudioService::class.java)
    private val actions = mutableListOf<String?>()

    /** Launches the app and plays the Dart side of the audio plugin's channel. */
    private fun engine(): FlutterEngine = launchMainActivity().get().flutterEngine!!.apply {
        dartExecutor.setDartHandler("com.rentedor.audioservice/handler") { call, result ->
            actions += call.argument<String>("name")
            result.success(null)
        }
    }

    /** The platform's part: creates the service the app bound to. */
    private fun createService() = Robolectric.buildService(NavisAudioService::class.java).create()

    private fun recreate(engine: FlutterEngine) = Reply().also {
        engine.dartExecutor.invokePlatform("com.talbero.app/media_service", MethodCall("recreateService", null), it)
    }

    @Test
    fun recreatesTheServiceOnTheSameEngine() {
        val engine = engine()
        val first = createService()
        shadowOf(Looper.getMainLooper()).idle()
        actions.clear()
        val reply = recreate(engine)
        assertEquals(navisService, shadowOf(app).nextStoppedService.component)
        // The platform destroys the stopped service; the app's poll then rebinds, and the new
        // service is created before its connection is delivered.
        first.get().onDestroy()
        val bound = shadowOf(app).boundServiceConnections.size
        while (shadowOf(app).boundServiceConnections.size == bound) shadowOf(Looper.getMainLooper()).runOneTask()
        val second = createService()
        runMainLooperUntil(step = 50) { reply.done }
        assertNull(reply.code)
        assertNotSame(first.get(), second.get())
        assertSame(second.get(), NavisAudioService.serviceIdentityForDiagnostics())
        assertEquals(listOf("navisServiceRecreated"), actions)
    }

    @Test
    fun recoveryUnavailableWithoutBindingOrWhenTheEngineChanged() {
        val engine = engine()
        val first = createService()
        val reply = recreate(engine)
        first.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        AudioServicePlugin::class.java.getDeclaredField("flutterEngine").apply { isAccessible = true }.set(null, null)
        createService()
        runMainLooperUntil(step = 50) { reply.done }
        assertEquals("RECOVERY_UNAVAILABLE", reply.code)

        app.unbindService(shadowOf(app).boundServiceConnections.single())
        assertEquals("RECOVERY_UNAVAILABLE", recreate(engine).code)
    }

    @Test
    fun audioServiceIntentsReachNavisAudioService() {
        val engine = engine()
        val binder = Binder()
        shadowOf(app).setComponentNameAndServiceForBindService(navisService, binder)
        var connected: ComponentName? = null
        app.bindService(Intent(app, AudioService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                connected = name
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(navisService, connected)
        val other = Intent(app, MainActivity::class.java)
        assertSame(other, NavisAudioService.redirect(other, app.packageName))

        val service = createService().get()
        shadowOf(service).clearStartedServices()
        assertFalse(NavisAudioServiceProbe.sessionActive())
        engine.call("com.rentedor.audioservice/handler", "setState", mapOf("playing" to true, "processingState" to "ready"))
        assertTrue(NavisAudioServiceProbe.sessionActive())
        assertEquals(navisService, shadowOf(service).nextStartedService.component)
        engine.call("com.rentedor.audioservice/handler", "setState", mapOf("playing" to false, "processingState" to "buffering"))
        assertTrue(NavisAudioServiceProbe.sessionActive())
        engine.call("com.rentedor.audioservice/handler", "setState", mapOf("playing" to false, "processingState" to "ready"))
        assertFalse(NavisAudioServiceProbe.sessionActive())
    }

    @Test
    fun restoresOnlyAMissingListener() {
        startProcess()
        assertFalse(NavisAudioService.restoreListener())
        engine()
        AudioService.init { name, _ -> actions += "existing:$name" }
        assertFalse(NavisAudioService.restoreListener())
        createService().destroy()
        actions.clear()
        assertTrue(NavisAudioService.restoreListener())
        assertEquals(listOf("navisServiceRecreated"), actions)
    }
}
