/*
 * Launches the main activity under Robolectric, checks the application class, then calls the
 * device and storage channels on the activity's engine.
 */
package com.talbero.app.navis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

/** Starts the app as its host does and, playing the Dart side, asks two channels; also the README's start command. */
@RunWith(RobolectricTestRunner::class)
class NavisStartTest {
    @Test
    fun startsAndRegistersEveryChannel() {
        val activity = launchMainActivity().get()
        assertTrue(RuntimeEnvironment.getApplication() is NavisApplication)
        val engine = activity.flutterEngine!!
        // 100 blocks, 50 free, 40 available: the reply must be 40 × 4096 = 163840, so it counts
        // available blocks at ShadowStatFs's 4096-byte block size.
        ShadowStatFs.registerStats(activity.filesDir, 100, 50, 40)
        val deviceName = engine.call("com.talbero.app/device", "getDeviceName").value
        val freeBytes = engine.call("com.talbero.app/storage_capacity", "freeBytes", mapOf("path" to activity.filesDir.path)).value
        println("getDeviceName -> $deviceName")
        println("freeBytes -> $freeBytes")
        assertEquals(40L * 4096, freeBytes)
        // Replies to these eight unknown calls go unchecked; the loop fails only if a call throws.
        for (channel in listOf("updater", "distribution", "power", "network_cost", "background_sync", "diagnostics_handshake", "permanent_download_storage", "media_service")) {
            engine.call("com.talbero.app/$channel", "noSuchMethod")
        }
    }
}
