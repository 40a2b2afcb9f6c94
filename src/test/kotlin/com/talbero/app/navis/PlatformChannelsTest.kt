/*
 * Drives the app's platform channels as the Dart side would, each test launching the main activity
 * and calling channels on its engine. Results are checked by reply value or error code and by side
 * effects seen through Robolectric shadows: started activities, package info and a file on
 * external storage. The class-level Config applies both shadows below to every test.
 */
package com.talbero.app.navis

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.os.incremental.IncrementalManager
import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo

/** The platform's part: verifies APK signatures through plain file reads, which the JVM allows. */
@Implements(value = IncrementalManager::class, isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor) = true
    }
}

/** The platform's own SigningInfo, which keeps the signatures an archive was parsed with. */
@Implements(SigningInfo::class)
class PlatformSigningInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowIncrementalManager::class, PlatformSigningInfo::class])
class PlatformChannelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(app.packageManager)

    /**
     * Each rejection comes before the accepted case: null path, missing file, text file, another
     * package's archive, then the right archive with a signer the installed package lacks.
     */
    @Test
    fun installsAnApkThroughTheFileProviderThenClosesTheTask() {
        val controller = launchMainActivity()
        val engine = controller.get().flutterEngine!!
        val updater = "com.talbero.app/updater"
        // A fake installer accepting ACTION_INSTALL_PACKAGE on content URIs, so the install intent
        // resolves.
        val installer = ComponentName("com.android.packageinstaller", "InstallActivity")
        packageManager.addActivityIfNotPresent(installer)
        packageManager.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_INSTALL_PACKAGE).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content") })
        fun install(source: String?) = engine.call(updater, "installApk", mapOf("filePath" to source))

        assertEquals("INVALID_ARG", install(null).code)
        val apk = File(app.cacheDir, "updates/navis.apk").apply { parentFile!!.mkdirs() }
        assertEquals("INSTALL_ERROR", install(apk.path).code)
        apk.writeText("not an archive")
        assertEquals("INSTALL_ERROR", install(apk.path).code)
        // copyTo without overwrite throws if the target exists; the copy below overwrites because
        // navis.apk already holds text.
        val other = File("target/apks/com.talbero.app.other.apk").copyTo(File(apk.parentFile, "other.apk"))
        assertEquals("INSTALL_ERROR", install(other.path).code)
        File("target/apks/com.talbero.app.navis.apk").copyTo(apk, overwrite = true)
        // The installed package's signingInfo is what the updater compares with; one foreign
        // signature here makes the check fail and start nothing.
        val installed = packageManager.getInternalMutablePackageInfo(app.packageName)
        installed.signingInfo = SigningInfo(2, listOf(Signature("0a0b")), null, listOf())
        assertEquals("INSTALL_ERROR", install(apk.path).code)
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        // Giving the installed package the archive's own certificates makes both signers match, so
        // the install goes through.
        installed.signingInfo = app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))!!.signingInfo
        assertEquals(true, install(apk.path).value)
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        // cacheDir/updates/navis.apk maps to the cache path under the authority
        // packageName.fileprovider.
        assertEquals("content://com.talbero.app.navis.fileprovider/cache/updates/navis.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The activity stays open after the install intent and finishes only once paused, stopped
        // and the main looper has run.
        assertFalse(controller.get().isFinishing)
        controller.pause().stop()
        runMainLooperUntil { controller.get().isFinishing }
    }

    @Test
    fun answersStorageDistributionPowerDeviceAndNetwork() {
        val activity = launchMainActivity().get()
        val engine = activity.flutterEngine!!
        // Without a path argument the reply is an error, not a number.
        assertEquals("CAPACITY_UNAVAILABLE", engine.call("com.talbero.app/storage_capacity", "freeBytes").code)

        // The shadow takes the initiating package before the installer, so the vending package is
        // reported as initiatingPackage.
        packageManager.setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.packageinstaller")
        assertEquals(
            mapOf("installerPackage" to "com.android.packageinstaller", "initiatingPackage" to "com.android.vending", "primaryAbi" to Build.SUPPORTED_ABIS.first()),
            engine.call("com.talbero.app/distribution", "getInstallSource").value,
        )

        val power = "com.talbero.app/power"
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, engine.call(power, "isIgnoringBatteryOptimizations").value)
        // No activity handles the direct request yet, so the call still answers true but opens the
        // general settings list.
        assertEquals(true, engine.call(power, "requestIgnoreBatteryOptimizations").value)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val settings = ComponentName("com.android.settings", "RequestIgnoreBatteryOptimizations")
        // With a handler for the direct request on the package scheme, the call opens it with data
        // package:<name>.
        packageManager.addActivityIfNotPresent(settings)
        packageManager.addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        engine.call(power, "requestIgnoreBatteryOptimizations")
        assertEquals("package:${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)

        val device = "com.talbero.app/device"
        ShadowBuild.setManufacturer("Google")
        // Manufacturer and model are joined and the double space collapsed: Google + Pixel  8
        // gives Google Pixel 8.
        ShadowBuild.setModel("Pixel  8")
        assertEquals("Google Pixel 8", engine.call(device, "getDeviceName").value)
        // A bluetooth_name of localhost does not become the name, and a model already starting
        // with the manufacturer is not prefixed twice.
        Settings.Secure.putString(app.contentResolver, "bluetooth_name", "localhost")
        ShadowBuild.setModel("Google Pixel 8")
        assertEquals("Google Pixel 8", engine.call(device, "getDeviceName").value)
        // A global device_name wins, trimmed, with its inner spaces and tab collapsed to one
        // space.
        Settings.Global.putString(app.contentResolver, "device_name", "  Kitchen \t tablet ")
        assertEquals("Kitchen tablet", engine.call(device, "getDeviceName").value)
        // The reply comes at once; the restart intent is posted and only appears after the main
        // looper idles.
        assertNull(engine.call(device, "restartNavis").value)
        shadowOf(Looper.getMainLooper()).idle()
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Only the network type changes: mobile is reported metered, Wi-Fi not.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals(true, engine.call("com.talbero.app/network_cost", "isActiveNetworkMetered").value)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals(false, engine.call("com.talbero.app/network_cost", "isActiveNetworkMetered").value)
    }

    /**
     * publish writes a JSON file in the external files directory and clear deletes it; valid + bad
     * replaces one key with a rejected value.
     */
    @Test
    fun publishesAndClearsTheDiagnosticsHandshake() {
        val engine = launchMainActivity().get().flutterEngine!!
        val channel = "com.talbero.app/diagnostics_handshake"
        val handshake = File(app.getExternalFilesDir(null), "navis-diagnostics/handshake.json")
        val valid = mapOf("port" to 8123, "token" to "a-Z_9", "pid" to 42, "mode" to "clone")
        assertNull(engine.call(channel, "publish", valid).code)
        // Keys keep the order port, token, pid, mode, with numbers unquoted and no spaces.
        assertEquals("{\"port\":8123,\"token\":\"a-Z_9\",\"pid\":42,\"mode\":\"clone\"}", handshake.readText())
        engine.call(channel, "publish", valid + ("mode" to "primaryCertification"))
        assertTrue(handshake.readText().endsWith("\"mode\":\"primaryCertification\"}"))
        // Rejected: zero port or pid, a token with a quote or empty, an unknown mode and a null
        // port; the pair doubles as the assertion message.
        for (bad in listOf("port" to 0, "token" to "a\"b", "token" to "", "pid" to 0, "mode" to "other", "port" to null)) {
            assertEquals(bad.toString(), "INVALID_ARGUMENT", engine.call(channel, "publish", valid + bad).code)
        }
        assertNull(engine.call(channel, "clear").code)
        assertFalse(handshake.exists())
    }
}
