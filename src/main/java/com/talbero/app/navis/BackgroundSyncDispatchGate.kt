/*
 * Grants one holder per profile key by taking an exclusive file lock under the app files
 * directory, which other processes also respect. tryAcquire keeps the channel and lock in handles
 * until release removes and closes them.
 */
package com.talbero.app.navis

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.util.concurrent.ConcurrentHashMap

internal object BackgroundSyncDispatchGate {
    private val handles = ConcurrentHashMap<String, Handle>()

    /**
     * Returns false rather than throwing when the key is held, the directory or file can't be
     * made, or the lock is refused.
     */
    fun tryAcquire(context: Context, profileKey: String): Boolean {
        synchronized(this) {
            if (handles.containsKey(profileKey)) return false
            val directory = File(context.filesDir, "navis-background-sync")
            if (directory.exists().not() && directory.mkdirs().not()) return false
            val channel = runCatching {
                RandomAccessFile(File(directory, "$profileKey.lock"), "rw").channel
            }.getOrElse { return false }
            val lock = runCatching { channel.tryLock() }.getOrNull()
            if (lock == null) {
                // Closes the unused channel so no descriptor leaks.
                channel.close()
                return false
            }
            handles[profileKey] = Handle(channel, lock)
            return true
        }
    }

    fun release(profileKey: String) {
        val handle = handles.remove(profileKey) ?: return
        runCatching { handle.lock.release() }
        runCatching { handle.channel.close() }
    }

    data class Handle(
        val channel: FileChannel,
        val lock: FileLock,
    )
}
