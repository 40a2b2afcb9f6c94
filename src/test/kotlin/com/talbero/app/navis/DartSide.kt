package com.talbero.app.navis

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the platform's part at start-up: Robolectric creates a provider only when its authority is
 * first resolved, so androidx.startup (which initialises WorkManager) is resolved first.
 */
fun launchMainActivity(): MainActivity {
    RuntimeEnvironment.getApplication().contentResolver
        .acquireContentProviderClient("com.talbero.app.navis.androidx-startup")?.close()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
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
    val deadline = System.currentTimeMillis() + 10_000
    while (!reply.done && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    check(reply.done) { "$channel $method did not answer" }
    return reply
}
