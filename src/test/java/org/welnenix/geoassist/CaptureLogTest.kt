/*
 * Checks CaptureLog, the ring that H.log feeds, and its dump. MediaFiles is registered under
 * MediaStore.AUTHORITY before each test, answers every insert with a fixed uri, and opens one
 * shared temp file, so the saved dump can be read back from MediaFiles.saved. The ring is shared
 * across calls, so the assertions look for single lines in recentText(1), not for its full
 * contents.
 */
package org.welnenix.geoassist

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every H log line lands in the capture ring; a dump of the ring is saved as a text file. */
@RunWith(RobolectricTestRunner::class)
class CaptureLogTest {

    /** The system's media store, in small: each inserted download is written to one temp file. */
    class MediaFiles : ContentProvider() {
        companion object { val saved: File = File.createTempFile("capture", ".txt").apply { deleteOnExit() } }
        override fun onCreate() = true
        /**
         * Every insert yields the uri plus /1, and openFile ignores the uri, so every dump lands
         * in saved.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode))
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun media() {
        Robolectric.setupContentProvider(MediaFiles::class.java, MediaStore.AUTHORITY)
    }

    @Test
    fun hLogFeedsTheRingAndTheDumpSavesIt() {
        H.log(Log.WARN, "NKGeo", "event=capture_probe a|b")
        H.log(Log.DEBUG, "NKGeo", "event=capture_hidden") // debug_log off: not written anywhere
        // Each line holds the level letter, tag, a colon and the message; the pipe inside the
        // message is kept as is.
        assertTrue(CaptureLog.recentText(1).contains("W NKGeo: event=capture_probe a|b"))

        val path = CaptureLog.dumpRecent(RuntimeEnvironment.getApplication())
        // The returned label starts with the shared Download/Mapadkiller folder and a nk_last10m_
        // prefix.
        assertTrue(path!!.startsWith("内部存储/Download/Mapadkiller/nk_last10m_"))
        val text = MediaFiles.saved.readText()
        assertTrue(text.contains("event=capture_probe a|b"))
        // Besides the log lines, the dump adds a cfg_now: section.
        assertTrue(text.contains("cfg_now:"))
    }

    @Test
    fun longMessagesAreCutAndTheRingIsCapped() {
        CaptureLog.note(Log.INFO, "T", "x".repeat(500))
        // A 500-character message is cut and ends with a marker giving its full length.
        assertTrue(CaptureLog.recentText(1).trim().endsWith("…(len=500)"))
        repeat(6001) { CaptureLog.note(Log.INFO, "T", "n$it") }
        // 6001 notes on top of earlier lines still leave 6000, and the newest, n6000, is present.
        assertEquals(6000, CaptureLog.recentCount())
        assertTrue(CaptureLog.recentText(1).contains("n6000"))
    }
}
