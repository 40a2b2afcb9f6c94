/*
 * Connects the Flutter side of the app to Android services through a set of named method channels,
 * all registered when the engine is configured. Each handler checks the method name and arguments,
 * does the platform work, and replies once through success, error or notImplemented. The
 * storage-capacity and folder-access channels run on background task queues, the background-sync
 * calls reply from worker threads posted back to the UI thread, and the other channels run on the
 * main thread. The activity keeps two pieces of state: a flag that `installApk` sets and `onStop`
 * clears, and a folder cache that document creation fills and clears. The folder-access handlers
 * work through the Storage Access Framework, and one of them reads identity tags from the Vorbis
 * comment block of FLAC files.
 */
package com.talbero.app.navis

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.Settings
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log

import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import com.rentedor.audioservice.AudioServiceActivity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * Hosts the Flutter engine. Every channel handler below is passed this activity and uses its
 * context, content resolver and package manager.
 */
class MainActivity : AudioServiceActivity() {
    /**
     * Set only just before the package installer is launched and cleared in `onStop`. It is
     * volatile so that a write on one thread is seen by a read on another.
     */
    @Volatile private var pendingCloseAfterInstallerHandoff = false
    private val updaterChannelName = "com.talbero.app/updater"
    private val distributionChannelName = "com.talbero.app/distribution"
    private val powerChannelName = "com.talbero.app/power"
    private val deviceChannelName = "com.talbero.app/device"
    private val backgroundSyncChannelName = "com.talbero.app/background_sync"
    private val diagnosticsHandshakeChannelName = "com.talbero.app/diagnostics_handshake"
    private val permanentDownloadStorageChannelName = "com.talbero.app/permanent_download_storage"
    private val mediaServiceChannelName = "com.talbero.app/media_service"
    /**
     * The column order matters: `forEachChild` reads these columns by index 0 to 3 as ID, name,
     * MIME type and size. Reordering this array changes what each callback argument holds.
     */
    private val childProjection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE,
    )
    /**
     * Keys are the tree URI string followed by slash-joined folder names, e.g.
     * "<treeUri>/Music/Album". Entries last across calls on this activity and are removed only
     * when a document creation attempt fails.
     */
    private val resolvedFolders = HashMap<String, DocumentFile>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // A background task queue keeps the `StatFs` call off the platform thread.
        MethodChannel(
            messenger,
            "com.talbero.app/storage_capacity",
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(BinaryMessenger.TaskQueueOptions()),
        ).setMethodCallHandler { call, result ->
            handleFreeBytesCall(call, result)
        }

        // Channels without a task queue run their handlers on the main thread, so their work
        // happens there.
        MethodChannel(
            messenger,
            updaterChannelName,
        ).setMethodCallHandler { call, result ->
            handleInstallApkCall(this, call, result)
        }

        MethodChannel(
            messenger,
            distributionChannelName,
        ).setMethodCallHandler { call, result ->
            handleInstallSourceCall(this, call, result)
        }

        MethodChannel(
            messenger,
            powerChannelName,
        ).setMethodCallHandler { call, result ->
            handlePowerCall(this, call, result)
        }

        MethodChannel(
            messenger,
            deviceChannelName,
        ).setMethodCallHandler { call, result ->
            handleDeviceCall(this, call, result)
        }

        // Registration of this channel is left to the helper, which receives the application
        // context rather than the activity.
        registerNetworkCostChannel(applicationContext, messenger)

        // One scheduler is made per engine configuration, and every background-sync call on this
        // channel shares it.
        val backgroundSyncScheduler = AndroidBackgroundSyncScheduler(applicationContext)
        MethodChannel(
            messenger,
            backgroundSyncChannelName,
        ).setMethodCallHandler { call, result ->
            handleBackgroundSyncCall(this, backgroundSyncScheduler, call, result)
        }

        MethodChannel(
            messenger,
            diagnosticsHandshakeChannelName,
        ).setMethodCallHandler { call, result ->
            handleDiagnosticsCall(this, call, result)
        }

        // Folder operations may list, copy or probe many documents. This channel uses a background
        // task queue so that work does not block the platform thread.
        MethodChannel(
            messenger,
            permanentDownloadStorageChannelName,
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(BinaryMessenger.TaskQueueOptions()),
        ).setMethodCallHandler { call, result ->
            handleSafCall(this, call, result)
        }

        MethodChannel(
            messenger,
            mediaServiceChannelName,
        ).setMethodCallHandler { call, result ->
            handleRecreateServiceCall(this, call, result)
        }
    }

    /**
     * The installer activity covers this one, so this activity stops after the installer handoff.
     * The flag is cleared before the close is scheduled, so a later stop does not close the task
     * again.
     */
    override fun onStop() {
        super.onStop()
        if (pendingCloseAfterInstallerHandoff) {
            pendingCloseAfterInstallerHandoff = false
            closeTaskAfterInstallerHandoff()
        }
    }

    private fun closeTaskAfterInstallerHandoff() {
        // Posting to the main looper runs the task removal after `onStop` has returned.
        // `runCatching` swallows any exception from moving or finishing the task.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                moveTaskToBack(true)
                finishAndRemoveTask()
            }
        }
    }

    /**
     * A missing path makes `requireNotNull` throw, and a bad path makes `StatFs` throw. Both reach
     * the same catch and produce CAPACITY_UNAVAILABLE. On success the reply is the available byte
     * count as a Long.
     */
    private fun handleFreeBytesCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "freeBytes") {
            result.notImplemented()
            return
        }
        try {
            val path = requireNotNull(call.argument<String>("path"))
            result.success(StatFs(path).availableBytes)
        } catch (e: Exception) {
            result.error("CAPACITY_UNAVAILABLE", "Storage capacity unavailable", null)
        }
    }

    private fun handleRecreateServiceCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        // The reply depends on which of the two callbacks the application invokes. Success replies
        // null; the other callback replies RECOVERY_UNAVAILABLE.
        if (call.method == "recreateService") {
            val app = activity.application as NavisApplication
            app.recreateMediaServiceForDiagnostics(
                { replyEmptySuccess(result) },
                { replyRecoveryUnavailable(result) },
            )
        } else {
            result.notImplemented()
        }
    }

    private fun replyEmptySuccess(result: MethodChannel.Result) {
        result.success(null)
    }

    private fun replyRecoveryUnavailable(result: MethodChannel.Result) {
        result.error("RECOVERY_UNAVAILABLE", "Service or surviving engine unavailable", null)
    }

    private fun handlePowerCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isIgnoringBatteryOptimizations" -> result.success(
                activity.isIgnoringBatteryOptimizations(),
            )

            "requestIgnoreBatteryOptimizations" -> try {
                // The reply is true once a settings screen has been launched. It does not mean the
                // user granted the exemption. A launch failure is reported as POWER_ERROR with the
                // exception message.
                activity.requestIgnoreBatteryOptimizations()
                result.success(true)
            } catch (error: Exception) {
                result.error("POWER_ERROR", error.message, null)
            }

            else -> result.notImplemented()
        }
    }

    private fun handleDeviceCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "restartNavis" -> {
                // NEW_TASK together with CLEAR_TASK starts this activity in a fresh task and drops
                // the current one.
                val intent = Intent(activity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // The success reply is sent before the restart is posted, so the Dart caller gets
                // its answer before the process is killed.
                result.success(null)
                Handler(Looper.getMainLooper()).post {
                    activity.startActivity(intent)
                    // The activity start is requested first; killing the current process then ends
                    // this instance.
                    Process.killProcess(Process.myPid())
                }
            }

            "getDeviceName" -> result.success(activity.resolveDeviceName())
            else -> result.notImplemented()
        }
    }

    private fun handleBackgroundSyncCall(
        activity: MainActivity,
        scheduler: AndroidBackgroundSyncScheduler,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // The key is checked before the method is dispatched, so every method, even an unknown
        // one, needs exactly 32 lowercase hex characters. A key with uppercase hex or 31
        // characters gets INVALID_ARGUMENT, not notImplemented.
        val profileKey = call.argument<String>("profileKey")
        if (profileKey == null || !Regex("[0-9a-f]{32}").matches(profileKey)) {
            result.error("INVALID_ARGUMENT", "Invalid opaque profile key.", null)
            return
        }

        try {
            when (call.method) {
                "configurePeriodic" -> {
                    // The interval arrives as an Int and is widened to Long for the spec. A
                    // missing interval or network flag ends the call with INVALID_ARGUMENT before
                    // any thread starts.
                    val intervalMinutes = call.argument<Int>("intervalMinutes")?.toLong()
                    val unmeteredOnly = call.argument<Boolean>("unmeteredOnly")
                    if (intervalMinutes == null || unmeteredOnly == null) {
                        result.error("INVALID_ARGUMENT", "Missing schedule parameters.", null)
                        return
                    }
                    val spec = BackgroundSyncScheduleSpec(profileKey, intervalMinutes, unmeteredOnly)
                    activity.respondWithBackgroundSchedule(result) {
                        scheduler.configurePeriodic(spec)
                    }
                }

                "enqueueCatchup" -> {
                    val unmeteredOnly = call.argument<Boolean>("unmeteredOnly")
                    if (unmeteredOnly == null) {
                        result.error("INVALID_ARGUMENT", "Missing network constraint.", null)
                        return
                    }
                    // A catch-up request carries a fixed interval of 15 minutes in its spec. Only
                    // the network constraint comes from the caller.
                    val spec = BackgroundSyncScheduleSpec(profileKey, 15L, unmeteredOnly)
                    activity.respondWithBackgroundSchedule(result) { scheduler.enqueueCatchup(spec) }
                }

                "cancel" -> activity.respondWithBackgroundSchedule(result) { scheduler.cancel(profileKey) }
                "status" -> {
                    // Status works like `respondWithBackgroundSchedule`, but is written inline.
                    // The blocking call runs on a new thread, any Throwable becomes a
                    // platformFailure observation, and the reply is posted to the UI thread.
                    Thread {
                        val observation =
                            try {
                                kotlinx.coroutines.runBlocking { scheduler.status(profileKey) }
                            } catch (e: Throwable) {
                                BackgroundSyncScheduleObservation(
                                    state = "platformFailure",
                                )
                            }
                        activity.runOnUiThread {
                            activity.replyWithScheduleObservation(result, observation)
                        }
                    }.start()
                }

                else -> result.notImplemented()
            }
        } catch (e: IllegalArgumentException) {
            // These catches see only exceptions thrown on this thread before a worker starts, for
            // example while building the spec. An IllegalArgumentException becomes
            // INVALID_ARGUMENT. Failures inside a worker become a platformFailure observation
            // instead.
            result.error("INVALID_ARGUMENT", "Unsupported schedule parameters.", null)
        } catch (e: Exception) {
            result.error("SCHEDULER_FAILURE", "Native schedule reconciliation failed.", null)
        }
    }

    private fun respondWithBackgroundSchedule(
        result: MethodChannel.Result,
        operation: suspend () -> BackgroundSyncScheduleObservation,
    ) {
        // Each call gets its own thread, and `runBlocking` drives the suspend operation there.
        // Catching Throwable ensures the result is answered even on failure.
        Thread {
            val observation =
                try {
                    kotlinx.coroutines.runBlocking { operation() }
                } catch (e: Throwable) {
                    BackgroundSyncScheduleObservation(
                        state = "platformFailure",
                    )
                }
            // The reply is posted back to the UI thread rather than sent from the worker thread.
            runOnUiThread { replyWithScheduleObservation(result, observation) }
        }.start()
    }

    private fun replyWithScheduleObservation(
        result: MethodChannel.Result,
        observation: BackgroundSyncScheduleObservation,
    ) {
        // The observation is sent as a map from `toMap`, so the Dart side receives plain values.
        result.success(observation.toMap())
    }

    private fun handleDiagnosticsCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "diagnosticsFixtureTree" -> {
                // This method always replies with DIAGNOSTICS_UNAVAILABLE on this channel.
                result.error("DIAGNOSTICS_UNAVAILABLE", "Profile sidecar required.", null)
            }

            "publish" -> {
                val port = call.argument<Int>("port")
                val token = call.argument<String>("token")
                val pid = call.argument<Int>("pid")
                val mode = call.argument<String>("mode")
                // Valid input is: port in 1..65535, a non-empty token of letters, digits,
                // underscore or hyphen, a pid of at least 1, and mode either "clone" or
                // "primaryCertification". The token rule keeps quotes and backslashes out of the
                // JSON that `writeDiagnosticsHandshake` builds by plain string interpolation.
                if (port == null || port !in 1..65535 || token == null ||
                    !Regex("[A-Za-z0-9_-]+").matches(token) || pid == null || pid < 1 ||
                    mode == null || mode !in setOf("clone", "primaryCertification")
                ) {
                    result.error("INVALID_ARGUMENT", "Invalid diagnostics handshake.", null)
                } else {
                    try {
                        activity.writeDiagnosticsHandshake(port, token, pid, mode)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("HANDSHAKE_WRITE_FAILED", "Could not publish diagnostics handshake.", null)
                    }
                }
            }

            "clear" -> {
                try {
                    activity.clearDiagnosticsHandshake()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("HANDSHAKE_CLEAR_FAILED", "Could not clear diagnostics handshake.", null)
                }
            }

            else -> result.notImplemented()
        }
    }

    private fun diagnosticsArtifactDirectory(): File {
        // `error` throws IllegalStateException. The diagnostics handlers catch it and reply with
        // their write or clear failure code.
        val externalFilesDir = getExternalFilesDir(null)
            ?: error("External app files directory is unavailable")
        val directory = File(externalFilesDir, "navis-diagnostics")
        if (!directory.exists() && !directory.mkdirs()) {
            error("Could not create diagnostics artifact directory")
        }
        return directory
    }

    /**
     * Each call goes through `diagnosticsArtifactDirectory`, so the folder is created again if it
     * has been removed.
     */
    private fun diagnosticsHandshakeFile(): File = File(diagnosticsArtifactDirectory(), "handshake.json")

    private fun clearDiagnosticsHandshake() {
        val file = diagnosticsHandshakeFile()
        // A file that is already absent counts as cleared. Only a failed delete of an existing
        // file throws.
        if (file.exists() && !file.delete()) {
            error("Could not clear diagnostics handshake")
        }
    }

    private fun writeDiagnosticsHandshake(port: Int, token: String, pid: Int, mode: String) {
        val file = diagnosticsHandshakeFile()
        val directory = file.parentFile ?: error("Diagnostics handshake directory is unavailable")
        if (!directory.exists() && !directory.mkdirs()) {
            error("Could not create diagnostics handshake directory")
        }
        // Written to a temporary file first, then renamed into place.
        val temporary = File.createTempFile("handshake-", ".tmp", directory)
        try {
            temporary.bufferedWriter().use { writer ->
                writer.write("{\"port\":$port,\"token\":\"$token\",\"pid\":$pid,\"mode\":\"$mode\"}")
                writer.flush()
            }
            // The old handshake is deleted before the rename. Between these two steps no handshake
            // file exists at the final name.
            if (file.exists() && !file.delete()) {
                throw IllegalStateException("Could not replace diagnostics handshake")
            }
            if (!temporary.renameTo(file)) {
                throw IllegalStateException("Could not publish diagnostics handshake")
            }
        } finally {
            // After a successful rename the temporary file no longer exists, so this cleanup only
            // removes leftovers from a failed write, delete or rename.
            if (temporary.exists()) {
                temporary.delete()
            }
        }
    }

    private fun handleSafCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        // Every exception from the branches below reaches the outer catch. There
        // `storageErrorCode` maps it to NO_SPACE, PERMISSION_DENIED or SAF_STORAGE_ERROR, always
        // with the same message.
        try {
            when (call.method) {
                "persistTree" -> {
                    try {
                        // Only a SecurityException from a grant that cannot be persisted is
                        // tolerated, logged and answered with success. A missing treeUri throws
                        // from `requireNotNull` and is reported through the outer handler.
                        activity.contentResolver.takePersistableUriPermission(
                            Uri.parse(
                                requireNotNull(call.argument<String>("treeUri")),
                            ),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                        )
                    } catch (e: SecurityException) {
                        Log.w("Navis", "Tree grant is not persistable; validating access instead.")
                    }
                    result.success(null)
                }

                "inspectTree" -> result.success(
                    activity.treeDetails(
                        activity.requiredTree(call.argument("treeUri")),
                        false,
                    ),
                )

                "diagnosticsFixtureTree",
                "diagnosticsFixtureSetReadDenied",
                "diagnosticsFixtureStageUnindexedCopy" -> {
                    result.error("DIAGNOSTICS_UNAVAILABLE", "Profile sidecar required.", null)
                }

                "validateWritableTree" -> {
                    val tree = activity.requiredTree(call.argument("treeUri"))
                    // The probe result is used for both `canWrite` and `canReplace`, so a
                    // successful probe reports the tree as writable even if `canWrite()` is false.
                    result.success(activity.treeDetails(tree, activity.probeWritableTree(tree)))
                }

                "findDocument" -> {
                    val tree = activity.requiredTree(call.argument("treeUri"))
                    val path = requireNotNull(call.argument<String>("relativePath"))
                    // A path that is invalid or not found gives null, which is replied as null
                    // instead of an error. A found ID is turned into a document URI within the
                    // tree.
                    val documentId = activity.findDocumentId(tree, path)
                    result.success(
                        documentId?.let {
                            DocumentsContract.buildDocumentUriUsingTree(tree.uri, it)
                                .toString()
                        },
                    )
                }

                "isDescendant" -> {
                    val tree = activity.requiredTree(call.argument("treeUri"))
                    val childUri = Uri.parse(
                        requireNotNull(call.argument<String>("documentUri")),
                    )
                    // If `fromSingleUri` returns null, the non-null assertion throws, and the
                    // outer handler reports the failure.
                    val child = DocumentFile.fromSingleUri(activity, childUri)!!
                    result.success(activity.isDescendant(tree, child))
                }

                "listRecursively" -> {
                    val tree = activity.requiredTree(call.argument("treeUri"))
                    result.success(activity.listDocuments(tree))
                }

                "readFlacIdentity" -> {
                    val documentUri = Uri.parse(
                        requireNotNull(call.argument<String>("uri")),
                    )
                    // A readable document that is not FLAC, or has no comment block, gives an
                    // empty map. Only a null stream is treated as an error.
                    val identity = activity.contentResolver.openInputStream(documentUri)?.use {
                        activity.readNavisFlacIdentity(it)
                    } ?: throw IllegalStateException("Document is unreadable")
                    result.success(identity)
                }

                "writeFromFile" -> {
                    val tree = activity.requiredTree(call.argument("treeUri"))
                    val sourcePath = requireNotNull(call.argument<String>("sourcePath"))
                    val source = File(sourcePath)
                    // The source must be an existing regular file before any document is created
                    // in the tree.
                    require(source.isFile) { "Source file is unavailable" }
                    // The MIME type defaults to application/octet-stream and `replace` defaults to
                    // true when the caller leaves them out.
                    val created = activity.createDocument(
                        tree,
                        requireNotNull(call.argument<String>("relativePath")),
                        call.argument("mimeType") ?: "application/octet-stream",
                        call.argument("replace") ?: true,
                    )
                    try {
                        activity.contentResolver.openOutputStream(created.uri, "w")?.use { out ->
                            val copied = source.inputStream().use { input ->
                                input.copyTo(out)
                            }
                            out.flush()
                            // Comparing the copied count with the file length catches a short
                            // copy. For example, 9,000 bytes copied from a 10,000-byte source
                            // throws here.
                            if (copied != source.length()) {
                                throw IOException("Incomplete document write")
                            }
                        } ?: throw IllegalStateException("Document is unwritable")
                        result.success(created.uri.toString())
                    } catch (error: Exception) {
                        // Any failure after creation, including a null output stream or a short
                        // copy, deletes the new document before the error is passed on, so no
                        // partial file is left behind.
                        created.delete()
                        throw error
                    }
                }

                "exists" -> result.success(
                    DocumentFile.fromSingleUri(
                        activity,
                        Uri.parse(
                            requireNotNull(call.argument<String>("uri")),
                        ),
                    )?.exists() == true,
                )

                "materialize" -> {
                    // The document is copied into a new file in the cache directory. On success
                    // that file is left there and its absolute path is returned to the caller.
                    val temporary = File.createTempFile("navis-saf-", ".tmp", activity.cacheDir)
                    try {
                        activity.contentResolver.openInputStream(
                            Uri.parse(
                                requireNotNull(call.argument<String>("uri")),
                            ),
                        )?.use { input ->
                            temporary.outputStream().use(input::copyTo)
                        } ?: throw IllegalStateException("Document is unreadable")
                    } catch (e: Exception) {
                        // On a failed copy the partial temporary file is removed before the
                        // exception goes to the outer handler.
                        temporary.delete()
                        throw e
                    }
                    result.success(temporary.absolutePath)
                }

                "delete" -> {
                    val uri = Uri.parse(
                        requireNotNull(call.argument<String>("uri")),
                    )
                    // An exception from `deleteDocument` is treated the same as a false return.
                    // Both reach the outer handler as the same IllegalStateException.
                    val deleted = try {
                        DocumentsContract.deleteDocument(activity.contentResolver, uri)
                    } catch (e: Exception) {
                        false
                    }
                    if (!deleted) {
                        throw IllegalStateException("Could not delete document")
                    }
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            result.error(activity.storageErrorCode(error), "Android folder operation failed", null)
        }
    }

    private fun requiredTree(rawUri: String?): DocumentFile {
        // A null URI, a tree that does not exist, and a URI that is not a directory all throw
        // IllegalArgumentException. The folder handler reports these as SAF_STORAGE_ERROR.
        val uri = rawUri?.let(Uri::parse) ?: throw IllegalArgumentException("Folder URI is required")
        val tree = DocumentFile.fromTreeUri(this, uri)
            ?.takeIf { it.exists() && it.isDirectory }
        return tree ?: throw IllegalArgumentException("Selected folder is unavailable")
    }

    /**
     * `canWrite` is true if either the tree's own flag or `canReplace` is true. The display name
     * falls back to "Selected folder" when the provider gives no name.
     */
    private fun treeDetails(tree: DocumentFile, canReplace: Boolean): Map<String, Any> = mapOf(
        "uri" to tree.uri.toString(),
        "displayName" to (tree.name ?: "Selected folder"),
        "canRead" to canReadTree(tree),
        "canWrite" to (tree.canWrite() || canReplace),
        "canReplace" to canReplace,
    )

    /**
     * Readability is judged only by whether listing the children throws. The listing itself is
     * discarded.
     */
    private fun canReadTree(tree: DocumentFile): Boolean = try {
        tree.listFiles()
        true
    } catch (e: Exception) {
        false
    }

    private fun probeWritableTree(tree: DocumentFile): Boolean {
        // The nanoTime suffix gives each probe a fresh name, so it cannot clash with a leftover
        // probe from an earlier call.
        val probeName = ".navis-saf-probe-${System.nanoTime()}"
        // A provider that refuses to create the probe, or gives no output stream, makes the tree
        // count as not writable.
        val probe = tree.createFile("application/octet-stream", probeName) ?: return false
        return try {
            contentResolver.openOutputStream(probe.uri, "w")?.use { output ->
                output.write(byteArrayOf(78, 86))
            } ?: return false
            // The probe's result is the result of this delete. A tree that accepts the write but
            // refuses the delete is reported as not writable.
            probe.delete()
        } catch (error: Exception) {
            // Running out of space is rethrown so that the caller reports NO_SPACE rather than a
            // plain false. Any other failure just means not writable.
            if (storageErrorCode(error) == "NO_SPACE") {
                throw error
            }
            false
        } finally {
            // This runs on every exit path, so a probe left by an early return or an exception is
            // removed.
            if (probe.exists()) {
                probe.delete()
            }
        }
    }

    private fun storageErrorCode(error: Throwable): String {
        // The whole cause chain is checked, so a wrapped error still counts. The checks go in
        // order: no-space errno, no-space message text, SecurityException, then permission errno.
        // Only the first ErrnoException in the chain supplies the errno. For example, an
        // IOException caused by an ErrnoException with ENOSPC maps to NO_SPACE.
        val chain = generateSequence(error) { it.cause }.toList()
        val errno = chain.filterIsInstance<ErrnoException>().firstOrNull()?.errno
        if (errno == OsConstants.ENOSPC || errno == OsConstants.EDQUOT) {
            return "NO_SPACE"
        }
        if (
            chain.any { candidate ->
                val message = candidate.message ?: return@any false
                // Matching on message text catches no-space failures that carry no ErrnoException
                // in their chain.
                listOf("ENOSPC", "EDQUOT", "No space left", "Disk quota exceeded")
                    .any(message::contains)
            }
        ) {
            return "NO_SPACE"
        }
        if (chain.any { it is SecurityException }) {
            return "PERMISSION_DENIED"
        }
        if (errno == OsConstants.EACCES || errno == OsConstants.EPERM) {
            return "PERMISSION_DENIED"
        }
        return "SAF_STORAGE_ERROR"
    }

    private fun isDescendant(root: DocumentFile, child: DocumentFile): Boolean {
        // The check is a string comparison of document IDs. With root ID "primary:Music", the
        // child "primary:Music/A/b.flac" matches and "primary:Music2/x" does not, because a prefix
        // must be followed by a slash.
        val rootDocumentId = DocumentsContract.getTreeDocumentId(
            root.uri,
        )
        val childDocumentId = DocumentsContract.getDocumentId(
            child.uri,
        )
        return childDocumentId == rootDocumentId ||
            childDocumentId.startsWith("$rootDocumentId/")
    }

    private fun createDocument(
        root: DocumentFile,
        relativePath: String,
        mimeType: String,
        replace: Boolean,
    ): DocumentFile {
        // Blank segments are dropped, so "a//b/" becomes ["a", "b"]. A path that is empty after
        // this, or that contains "." or "..", is rejected with IllegalArgumentException.
        val parts = relativePath.split('/').filter(String::isNotBlank)
        if (parts.isEmpty()) {
            throw IllegalArgumentException("Invalid relative path")
        }
        if (parts.any { it == "." || it == ".." }) {
            throw IllegalArgumentException("Invalid relative path")
        }

        // Cached folder lookups may be stale; retry once without the cache.
        return try {
            // If the first attempt throws for any reason, the whole cache is cleared and the path
            // is resolved again. This second pass lists each folder and does not read the cache.
            createDocumentIn(root, parts, mimeType, replace, cacheFolders = true)
        } catch (e: Exception) {
            resolvedFolders.clear()
            createDocumentIn(root, parts, mimeType, replace, cacheFolders = false)
        }
    }

    private fun createDocumentIn(
        root: DocumentFile,
        parts: List<String>,
        mimeType: String,
        replace: Boolean,
        cacheFolders: Boolean,
    ): DocumentFile {
        var current = root
        // Each cache key builds on the root URI string one folder name at a time, so the same
        // folder path under two different trees gets two separate keys.
        var path = root.uri.toString()
        // Every segment except the last is a folder. The last segment is the document name.
        for (name in parts.dropLast(1)) {
            path = "$path/$name"
            val cached = if (cacheFolders) {
                resolvedFolders[path]
            } else {
                null
            }
            if (cached != null) {
                current = cached
                continue
            }
            // The first child with exactly this name is used. If there is none, a folder is
            // created. If the name belongs to a file, the check below throws.
            current = current.listFiles().firstOrNull { name == it.name }
                ?: current.createDirectory(name) ?: error("Could not create folder")
            if (!current.isDirectory) {
                error("Path component is not a folder")
            }
            // The cache is written even when `cacheFolders` is false, so a retry pass fills the
            // cache again for later calls.
            resolvedFolders[path] = current
        }

        val name = parts.last()
        val existing = current.listFiles().firstOrNull { name == it.name }
        // An existing document with the same name is deleted when `replace` is true. If `replace`
        // is false, or the delete fails, the call throws and nothing is created.
        if (existing != null && (!replace || !existing.delete())) {
            error(if (replace) "Could not replace existing document" else "A document with this name already exists")
        }
        return current.createFile(mimeType, name)
            ?: error("Could not create document")
    }

    private fun findDocumentId(tree: DocumentFile, relativePath: String): String? {
        val components = relativePath.split('/').filter(String::isNotBlank)
        // Invalid paths give null here instead of throwing, unlike `createDocument`.
        if (components.isEmpty() || components.any { it == "." || it == ".." }) {
            return null
        }
        // The walk starts from the document ID of the tree's root URI. Each segment must exactly
        // match a child's display name, and the first match wins. A missing segment ends the walk
        // with null.
        var current = DocumentsContract.getDocumentId(tree.uri)
        for (component in components) {
            var found: String? = null
            forEachChild(tree.uri, current) { childId, name, _, _ ->
                if (found == null && name == component) {
                    found = childId
                }
            }
            current = found ?: return null
        }
        return current
    }

    // Invokes action with (documentId, displayName, mimeType, size) for each child of parentId.
    private inline fun forEachChild(
        treeUri: Uri,
        parentId: String,
        action: (String, String, String?, Long) -> Unit,
    ) {
        // A null cursor gives no callbacks. Rows without an ID or name are skipped, and a null
        // size is passed as 0.
        contentResolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId),
            childProjection,
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val childId = cursor.getString(0) ?: continue
                val name = cursor.getString(1) ?: continue
                val size = if (cursor.isNull(3)) 0L else cursor.getLong(3)
                action(childId, name, cursor.getString(2), size)
            }
        }
    }

    private fun listDocuments(tree: DocumentFile): List<Map<String, Any>> {
        val rootUri = tree.uri
        val results = mutableListOf<Map<String, Any>>()
        // The queue holds (documentId, relativePath) pairs and is processed breadth-first, so
        // top-level files are listed before files in subfolders. The root's relative path is
        // empty, so its children get bare names.
        val folders = ArrayDeque<Pair<String, String>>()
        folders.add(DocumentsContract.getDocumentId(rootUri) to "")
        while (folders.isNotEmpty()) {
            val (parentId, parentPath) = folders.removeFirst()
            forEachChild(rootUri, parentId) { childId, name, mime, size ->
                val childPath = if (parentPath.isEmpty()) name else "$parentPath/$name"
                // Folders are queued to be walked later. Files are listed only when they have a
                // non-empty MIME type, so entries with no MIME type are left out.
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                    folders.add(childId to childPath)
                } else if (!mime.isNullOrEmpty()) {
                    val documentUri =
                        DocumentsContract
                            .buildDocumentUriUsingTree(rootUri, childId)
                    results.add(
                        mapOf(
                            "uri" to documentUri.toString(),
                            "relativePath" to childPath,
                            "displayName" to name,
                            "size" to size,
                            "mimeType" to mime,
                        ),
                    )
                }
            }
        }
        return results
    }

    private fun handleInstallApkCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "installApk" -> {
                // A missing path replies INVALID_ARG before any file check. Any failure during
                // install preparation is replied as INSTALL_ERROR with the exception message.
                val filePath = call.argument<String>("filePath")
                if (filePath == null) {
                    result.error("INVALID_ARG", "filePath is required", null)
                    return
                }
                try {
                    activity.installApk(filePath)
                    result.success(true)
                } catch (error: Exception) {
                    result.error("INSTALL_ERROR", error.message, null)
                }
            }

            else -> result.notImplemented()
        }
    }

    private fun handleInstallSourceCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getInstallSource" -> result.success(activity.resolveInstallSource())
            else -> result.notImplemented()
        }
    }

    private fun installApk(filePath: String) {
        // The checks run in order: the file exists, it parses as a package, its package name
        // equals this app's, and its signers match. The installer is started only after all of
        // them pass.
        val apkFile = File(filePath)
        if (!apkFile.exists()) {
            error("APK file not found at $filePath")
        }

        val archivePackageInfo = getArchivePackageInfo(filePath)
            ?: error("Invalid APK at $filePath") // null if the file is not a valid APK

        // The installed package info is fetched before the name check. This app's own info
        // supplies the signing digests compared below.
        val installedPackageInfo = getInstalledPackageInfo(applicationContext.packageName)
        val archivePackageName = archivePackageInfo.packageName
        check(archivePackageName == applicationContext.packageName) {
            "APK package mismatch. Expected ${applicationContext.packageName}, got $archivePackageName"
        }

        val installedSigningDigests = signingDigests(installedPackageInfo)
        val archiveSigningDigests = signingDigests(archivePackageInfo)
        // The check only fails when both sets are non-empty and share no digest. Installed digests
        // {A, B} and archive digests {B} pass, and an empty set on either side skips the check.
        if (installedSigningDigests.isNotEmpty() &&
            archiveSigningDigests.isNotEmpty() &&
            installedSigningDigests.intersect(archiveSigningDigests).isEmpty()
        ) {
            error("APK signature mismatch with installed app. Uninstall the current app once, then install the new APK.")
        }

        // The authority is built as the package name plus ".fileprovider". The installer gets read
        // access through the URI grant flag below rather than a file path.
        val providerUri = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".fileprovider",
            apkFile,
        )

        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = providerUri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // With EXTRA_RETURN_RESULT set to false, no install result is delivered back to this
            // activity.
            putExtra(Intent.EXTRA_RETURN_RESULT, false)
        }

        if (installIntent.resolveActivity(applicationContext.packageManager) != null) {
            // The flag is set before the installer starts, so the `onStop` that follows the
            // handoff closes this task.
            pendingCloseAfterInstallerHandoff = true
            startActivity(installIntent)
        } else {
            error("No package installer available to handle APK installation")
        }
    }

    private fun signingDigests(packageInfo: PackageInfo): Set<String> {
        // On API 28 and later, a package with several signers uses the APK content signers.
        // Otherwise the signing certificate history is used, which can list more than one
        // certificate. A missing signing info or signature array gives an empty set.
        val signatures =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageInfo.signingInfo ?: return emptySet()
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures ?: return emptySet()
            }

        // Each certificate becomes a lowercase hex SHA-256 digest of 64 characters. The result is
        // a set, so duplicate certificates count once.
        return signatures
            .map { signature -> MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()) }
            .map { digest -> digest.joinToString(separator = "") { String.format(Locale.US, "%02x", it.toInt() and 0xff) } }
            .toSet()
    }

    private fun getArchivePackageInfo(filePath: String): PackageInfo? {
        // Both branches ask for signing certificates. API 33 and later take the flags as a
        // PackageInfoFlags object instead of an int.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                filePath,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNING_CERTIFICATES)
        }
    }

    private fun getInstalledPackageInfo(packageName: String): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The check is made for this app's own package name.
        return powerManager.isIgnoringBatteryOptimizations(applicationContext.packageName)
    }

    private fun requestIgnoreBatteryOptimizations() {
        val requestIntent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${applicationContext.packageName}"),
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // The per-app request dialog is tried first. If no activity handles it, the general
        // battery optimization settings screen is opened. A failure to start that screen throws to
        // `handlePowerCall`.
        if (requestIntent.resolveActivity(applicationContext.packageManager) != null) {
            startActivity(requestIntent)
            return
        }

        val settingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(settingsIntent)
    }

    private fun resolveInstallSource(): Map<String, String?> {
        val packageName = applicationContext.packageName
        val packageManager = applicationContext.packageManager
        // From API 30, both the installing and the initiating package are reported. Older versions
        // only report the installer, with `initiatingPackage` as null. Both versions report the
        // first supported ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val sourceInfo = packageManager.getInstallSourceInfo(packageName)
            return mapOf(
                "installerPackage" to sourceInfo.installingPackageName,
                "initiatingPackage" to sourceInfo.initiatingPackageName,
                "primaryAbi" to Build.SUPPORTED_ABIS.firstOrNull(),
            )
        }

        @Suppress("DEPRECATION")
        val installerPackage = packageManager.getInstallerPackageName(packageName)

        return mapOf(
            "installerPackage" to installerPackage,
            "initiatingPackage" to null,
            "primaryAbi" to Build.SUPPORTED_ABIS.firstOrNull(),
        )
    }

    private fun resolveDeviceName(): String {
        // The sources are tried in order: the global device name, then the Bluetooth name, then
        // manufacturer and model. The first value that survives normalization is used.
        normalizedDeviceName(Settings.Global.getString(contentResolver, "device_name"))?.let { return it }
        normalizedDeviceName(Settings.Secure.getString(contentResolver, "bluetooth_name"))?.let { return it }

        val manufacturer = normalizedDeviceName(Build.MANUFACTURER)
        val model = normalizedDeviceName(Build.MODEL)
        // With manufacturer "Google" and model "Pixel 7", the result is "Google Pixel 7". A model
        // that already contains the manufacturer (a case-sensitive check) is used alone. If both
        // are missing, the result is "Android device".
        return when {
            manufacturer == null -> model ?: "Android device"
            model == null -> manufacturer
            model.contains(manufacturer) -> model
            else -> "$manufacturer $model"
        }
    }

    private fun normalizedDeviceName(value: String?): String? {
        // Runs of whitespace collapse to single spaces after trimming. Empty values and the
        // placeholders "localhost", "localhost.localdomain" and "unknown", in any case, give null.
        // Kept values keep their original case.
        val trimmed = value?.trim()?.replace(Regex("\\s+"), " ")
        if (trimmed.isNullOrEmpty()) return null

        val normalized = trimmed.lowercase(Locale.US)
        return if (normalized == "localhost" || normalized == "localhost.localdomain" || normalized == "unknown") {
            null
        } else {
            trimmed
        }
    }

    // Walks the FLAC metadata blocks until the Vorbis comment block (type 4) is found.
    private fun readNavisFlacIdentity(input: InputStream): Map<String, String> {
        // A stream shorter than four bytes returns fewer bytes, fails the comparison, and gives an
        // empty map.
        if (!input.readNBytes(4).contentEquals("fLaC".toByteArray())) {
            return emptyMap()
        }
        while (true) {
            val header = input.readNBytes(4)
            if (header.size != 4) {
                return emptyMap()
            }
            // The top bit of the first header byte marks the last block and the low seven bits
            // give the type. The next three bytes are a big-endian length. The bytes 0x84 0x00
            // 0x01 0x00 mean last block, type 4, length 256.
            val lastBlock = header[0].toInt() and 0x80 != 0
            val blockType = header[0].toInt() and 0x7f
            val length =
                ((header[1].toInt() and 0xff) shl 16) or
                    ((header[2].toInt() and 0xff) shl 8) or
                    (header[3].toInt() and 0xff)
            if (blockType == 4) {
                // A comment block longer than 1,048,576 bytes is not read and gives an empty map.
                if (length > 1_048_576) {
                    return emptyMap()
                }
                // If the stream ends early, `readNBytes` returns fewer bytes. The parser's bounds
                // checks then stop at the truncation.
                return parseNavisVorbisComments(input.readNBytes(length))
            }

            var remaining = length.toLong()
            // The skip is repeated because one skip call may skip fewer bytes than asked. A skip
            // that makes no progress is treated as end of stream.
            while (remaining > 0) {
                val skipped = input.skip(remaining)
                if (skipped <= 0) {
                    return emptyMap()
                }
                remaining -= skipped
            }
            // Reaching the last metadata block without finding a comment block gives an empty map.
            if (lastBlock) {
                return emptyMap()
            }
        }
    }

    private fun parseNavisVorbisComments(bytes: ByteArray): Map<String, String> {
        // Eight bytes is the smallest block that can hold the vendor length and the comment count.
        if (bytes.size < 8) {
            return emptyMap()
        }

        var offset = 0
        // Reads a little-endian 32-bit value at the current offset and advances past it.
        fun uint32(): Int? {
            if (offset + 4 > bytes.size) {
                return null
            }
            val value =
                (bytes[offset].toInt() and 0xff) or
                    ((bytes[offset + 1].toInt() and 0xff) shl 8) or
                    ((bytes[offset + 2].toInt() and 0xff) shl 16) or
                    ((bytes[offset + 3].toInt() and 0xff) shl 24)
            offset += 4
            return value
        }

        val vendorLength = uint32() ?: return emptyMap()
        // The vendor string is skipped without being read. A vendor length that runs past the end
        // gives an empty map.
        offset += vendorLength
        if (offset > bytes.size) {
            return emptyMap()
        }

        val commentCount = uint32() ?: return emptyMap()
        val comments = LinkedHashMap<String, String>()
        // The count is read as a signed Int, so a value at or above 2^31 is negative and the loop
        // does not run. A truncated or oversized entry stops the loop, and the comments parsed so
        // far are kept.
        for (index in 0 until commentCount) {
            val commentLength = uint32() ?: break
            if (commentLength < 0 || offset + commentLength > bytes.size) {
                break
            }
            val comment = bytes.copyOfRange(offset, offset + commentLength).toString(Charsets.UTF_8)
            offset += commentLength
            val separator = comment.indexOf('=')
            // An entry with no '=' or with '=' first is skipped. Keys are uppercased with the root
            // locale, and a later duplicate key overwrites an earlier one. For example,
            // "artist=a=b" gives key "ARTIST" and value "a=b".
            if (separator > 0) {
                comments[comment.substring(0, separator).uppercase(Locale.ROOT)] = comment.substring(separator + 1)
            }
        }
        return comments
    }
}
