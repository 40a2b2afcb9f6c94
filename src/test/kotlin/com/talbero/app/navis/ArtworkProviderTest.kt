package com.talbero.app.navis

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArtworkProviderTest {
    @Test
    fun servesCachedCoverArtReadOnly() {
        val app = RuntimeEnvironment.getApplication()
        val resolver = app.contentResolver
        val key = "0123456789abcdef0123456789abcdef"
        fun cover(name: String) = Uri.parse("content://com.talbero.app.navis.artwork/cover/$name")
        File(app.cacheDir, "navis_art_v2_$key.jpg").writeBytes(byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), resolver.openInputStream(cover(key))!!.use { it.readBytes() })
        assertEquals("image/jpeg", resolver.getType(cover(key)))

        assertThrows(SecurityException::class.java) { resolver.openOutputStream(cover(key), "w") }
        val empty = "ffffffffffffffffffffffffffffffff"
        File(app.cacheDir, "navis_art_v2_$empty.jpg").createNewFile()
        for (refused in listOf(empty, "00000000000000000000000000000000", key.uppercase(), "../navis_art_v2_$key", "$key.jpg")) {
            assertThrows(refused, FileNotFoundException::class.java) { resolver.openInputStream(cover(refused)) }
        }
        assertNull(resolver.getType(cover(key.uppercase())))
        assertNull(resolver.getType(Uri.parse("content://com.talbero.app.navis.artwork/art/$key")))
    }
}
