package org.welnenix.core

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSlimmerTest {

    private fun file(dir: File, rel: String, bytes: Int = 10) =
        File(dir, rel).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)) }

    /** Only the named debris goes: listed sub-directories and disposable top-level files; NEVER_TOUCH names stay; a bad package name is refused. */
    @Test
    fun cleansOnlyWhatTheRulesName() {
        val ctx = RuntimeEnvironment.getApplication()
        val cache = ctx.cacheDir
        val files = ctx.filesDir
        val gone = listOf(file(cache, "splash/a.jpg"), file(cache, "logs/x.txt"), file(cache, "old.tmp"),
            file(files, "crash/c.txt"))
        val kept = listOf(file(cache, "splash/token_keep.bin"), file(cache, "photos/p.jpg"), file(cache, "map.dat"),
            file(cache, "account.log"), file(files, "offlinemap/city.dat"), file(files, "notes.log"))
        val r = AppSlimmer.cleanInProcess(ctx)
        gone.forEach { assertFalse(it.path, it.exists()) }
        kept.forEach { assertTrue(it.path, it.exists()) }
        assertEquals(4, r.files)
        assertEquals(40L, r.bytes)
        assertTrue(File(cache, "splash").isDirectory) // a preserved child keeps its directory
        // A package name that could leave the root script's quotes is refused before su runs.
        assertEquals("包名无效", AppSlimmer.cleanViaRoot("a;rm -rf /").error)
    }
}
