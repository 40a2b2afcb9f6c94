/*
 * Opens cached cover images for URIs shaped /cover/<key>, resolving the key to a JPEG in the app
 * cache directory and opening it read-only. getType and openFile both go through coverKey, so a
 * rejected URI yields no type and a FileNotFoundException. Insert, query, update and delete do
 * nothing.
 */
package com.talbero.app.navis

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves cached cover art read-only.
 *
 * The filename is a validated 32-character hex cache key, never a source path.
 */
class NavisArtworkProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? =
        if (coverKey(uri) != null) "image/jpeg" else null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the file is
        // looked up.
        if (mode != "r") throw SecurityException("Cover art is read-only")
        val file = coverFile(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun coverFile(uri: Uri): File? {
        val key = coverKey(uri) ?: return null
        val cacheRoot = context?.cacheDir ?: return null
        val file = File(cacheRoot, "navis_art_v2_$key.jpg")
        // A missing file, a directory or a zero-length file counts as absent, so openFile never
        // hands out an empty image.
        if (!file.isFile || file.length() <= 0L) return null
        return file
    }

    private fun coverKey(uri: Uri): String? {
        val segments = uri.pathSegments
        // Only two segments are accepted. For example, /cover/<32 hex chars> passes, while an
        // extra segment or another first segment gives null.
        if (segments.size != 2 || segments[0] != "cover") return null
        val key = segments[1]
        return key.takeIf { COVER_KEY.matches(it) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0
    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    private companion object {
        /**
         * Lowercase only: a key written with uppercase hex digits does not match.
         */
        val COVER_KEY = Regex("[a-f0-9]{32}")
    }
}
