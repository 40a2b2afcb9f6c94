package com.talbero.app.navis

import android.os.Looper
import com.rentedor.audioservice.AudioService
import com.rentedor.audioservice.AudioServicePlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the platform's part at start-up: Robolectric creates a provider only when its authority is
 * first resolved, so androidx.startup (which initialises WorkManager) is resolved first.
 */
fun launchMainActivity(): ActivityController<MainActivity> {
    startProcess()
    RuntimeEnvironment.getApplication().contentResolver
        .acquireContentProviderClient("com.talbero.app.navis.androidx-startup")?.close()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Each test is a new process: the media plugin's and service's statics start empty. */
fun startProcess() {
    for ((type, field) in listOf(
        AudioServicePlugin::class.java to "flutterEngine", AudioServicePlugin::class.java to "audioHandlerInterface",
        AudioService::class.java to "instance", AudioService::class.java to "listener",
    )) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}

/** Plays the Dart side of a channel call: records the app's answer. */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        done = true
    }

    override fun notImplemented() {
        code = "notImplemented"
        done = true
    }
}

/** Calls [method] on the app's handler of [channel], running the main looper until it answers. */
fun FlutterEngine.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
    val reply = Reply()
    check(dartExecutor.invokePlatform(channel, MethodCall(method, arguments), reply)) { "no handler on $channel" }
    runMainLooperUntil { reply.done }
    return reply
}

/** Runs the main looper, its clock advanced by [step] ms each turn, until [done] holds. */
fun runMainLooperUntil(step: Long = 0, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
        Thread.sleep(5)
    }
    check(done()) { "no answer in time" }
}
