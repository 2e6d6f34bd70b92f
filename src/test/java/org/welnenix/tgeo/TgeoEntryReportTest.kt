/*
 * Tests the tgeo side from module entry to report. It loads the entry for the PKG_TMAP host and
 * for the module's own package, checks that a tool catalogue taken from a hooked response reaches
 * the app and its panel rows, and checks the report receiver's token check and timestamps and the
 * preset trim count in the scan report. Each test begins with Fresh.process() to clear statics
 * left by earlier tests, and most call App.ensureBound() before settings are written or read. The
 * nested classes give the hooks objects shaped like the host's.
 */
package org.welnenix.tgeo

import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import io.github.libxposed.standin.LocalFramework
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.welnenix.core.HostPrefs
import org.welnenix.core.TmapPanel
import org.welnenix.core.Vendor

@RunWith(RobolectricTestRunner::class)
class TgeoEntryReportTest {

    class Tool(@JvmField val name: String?, @JvmField val title: String?)
    class Group(@JvmField val tools: List<Tool>)
    /**
     * readFrom does nothing; the test calls it only so the hook placed on it runs, with the
     * response as the receiver.
     */
    class Resp(@JvmField val groups: List<Group>) { fun readFrom(input: Any?) {} }
    /**
     * m returns the eight values 1..8; the trim hook is expected to keep the first five.
     */
    class Preset { fun m(): ArrayList<Any?> = ArrayList((1..8).toList()) }

    /**
     * Only messages under MainHook's tag count, so lines from LocalFramework or other tags never
     * satisfy the checks.
     */
    private fun logs() = ShadowLog.getLogs().filter { it.tag == MainHook.TAG }.map { it.msg }
    private fun report() = Fresh.app.getSharedPreferences(ReportReceiver.PREFS, Context.MODE_PRIVATE)

    @Test
    fun entryReachesMainHookForTencentAndSelf() {
        // CONTEXT_HOOKED is cleared so the entry places its context hook again even if an earlier
        // test in this JVM already set the flag.
        Fresh.process()
        (Fresh.field(MainHook::class.java, "CONTEXT_HOOKED").get(null) as AtomicBoolean).set(false)
        val cl = javaClass.classLoader!!
        try {
            // load reads java_init.list through the test class loader; single() fails unless
            // exactly one entry class is listed, and the same process and package name make this
            // the host's main process.
            val entry = LocalFramework.load(cl, MainHook.PKG_TMAP, MainHook.PKG_TMAP, cl, null).single()
            assertSame(entry, H.module)
            val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
            val host = Fresh.hostApp(MainHook.PKG_TMAP)
            // Going through LocalFramework.call lets any hooker the entry placed on
            // callApplicationOnCreate see the host before the original runs.
            LocalFramework.call(onCreate, Instrumentation(), host)
            // The captured host Application is handed on to HostPrefs; the host's UI classes are not here.
            assertSame(host, HostPrefs.hostContext())
            // With the host's loader not ready, the install is put off, and this log line is the
            // only sign of it.
            assertTrue(logs().any { "install_deferred reason=host_loader_not_ready" in it })
            LocalFramework.load(cl, MainHook.PKG_SELF, MainHook.PKG_SELF, cl, null)
            assertTrue(logs().any { "self process loaded" in it })
        } finally {
            // The entry recorded Tencent as this process's host; a later test is another process.
            Fresh.field(Vendor::class.java, "HOST").set(null, null)
        }
    }

    @Test
    fun learnedToolCatalogueReachesTheAppAndItsPanelRows() {
        Fresh.process()
        App.ensureBound()
        assertFalse(App.token().isNullOrEmpty())
        assertEquals(App.token(), Cfg.token())
        // Attaching to an Application that reports the PKG_TMAP package makes reports come from
        // the host side.
        Report.attach(Fresh.hostApp(MainHook.PKG_TMAP))
        val readFrom = Resp::class.java.getDeclaredMethod("readFrom", Any::class.java)
        assertTrue(H.hook(readFrom, "t_tools_resp", CatalogueReportHook()))
        // A new id from nanoTime cannot match a tool left in the store by an earlier test.
        val id = "t${System.nanoTime()}"
        // The first title of an id wins; a tool without a title is listed under its id.
        LocalFramework.call(readFrom, Resp(listOf(Group(listOf(Tool("car", "驾车"), Tool(id, null))), Group(listOf(Tool("car", "x"))))), null)
        // Idling lets the report that the hook sent reach the receiver before the catalogue is
        // read.
        Fresh.idle()
        val catalog = ReportReceiver.catalog(App.app())!!
        // Index 0 holds ids and index 1 their titles, in order of first sighting; the second
        // group's car adds nothing.
        assertEquals(listOf("car", id), catalog[0]!!.toList())
        assertEquals(listOf("驾车", id), catalog[1]!!.toList())
        assertEquals("tools", report().getString("stage", null))
        TmapPanel.syncLearnedTools()
        // syncLearnedTools turns the catalogue into panel rows keyed tool_ plus the id.
        assertTrue(Spec.cats().first { it.id == Spec.CAT_TOOLS }.rows.any { it.key == "tool_$id" })
    }

    @Test
    fun receiverRejectsAForeignTokenAndKeepsHookAndScanTimes() {
        Fresh.process()
        App.ensureBound()
        val r = ReportReceiver()
        fun send(token: String?, stage: String, ts: Long) =
            r.onReceive(Fresh.app, Intent(ReportReceiver.ACTION).putExtra("token", token).putExtra("stage", stage).putExtra("detail", "d").putExtra("ts", ts))
        // A forged token stores nothing, not even the stage.
        send("forged", "hook", 1L)
        assertFalse(report().contains("stage"))
        send(App.token(), "hook", 5L)
        send(App.token(), "scan", 9L)
        val p = report()
        // Hook at 5 and then scan at 9 give hook_ts 5 and scan_ts 9; first_ts keeps the first
        // accepted time, 5, and count is 2 because the forged send is not counted.
        assertEquals(listOf(5L, 9L, 5L, 2L), listOf(p.getLong("hook_ts", 0), p.getLong("scan_ts", 0), p.getLong("first_ts", 0), p.getInt("count", 0).toLong()))
    }

    @Test
    fun presetTrimIsCountedInTheScanReport() {
        Fresh.process()
        App.ensureBound()
        // The preset trim acts only while ui_tool_preset is on.
        App.write("ui_tool_preset", true)
        Report.attach(Fresh.hostApp(MainHook.PKG_TMAP))
        val m = Preset::class.java.getDeclaredMethod("m")
        assertTrue(H.hook(m, "t_preset", PresetTrimHook()))
        assertEquals((1..5).toList(), LocalFramework.call(m, Preset()))
        // A unique value counts as a change, which makes Diag send a report.
        Diag.note("t_probe", System.nanoTime().toString())
        // Diag reports from its own thread, at least 400 ms after a change.
        var detail: String? = null
        // Polls for at most 40 × 100 ms, or four seconds, idling the main looper each round, and
        // stops at the first detail that mentions tool_preset.
        for (i in 0 until 40) {
            Thread.sleep(100); Fresh.idle()
            detail = report().getString("detail", null)
            if (detail?.contains("tool_preset") == true) break
        }
        // The detail is the failure message, so a failing run shows what was reported; !! throws
        // if no detail ever arrived.
        assertTrue(detail, detail!!.contains("tool_preset 8/3"))
    }
}
