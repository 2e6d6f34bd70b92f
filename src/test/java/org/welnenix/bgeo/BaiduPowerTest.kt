package org.welnenix.bgeo

import android.app.job.JobParameters
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.standin.LocalFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.welnenix.geoassist.HostInfo

@RunWith(RobolectricTestRunner::class)
class BaiduPowerTest {

    /**
     * Its method names and argument counts match the ones the hookers are attached to; ran turns
     * true only if a real body executes.
     */
    class Svc {
        var ran = false
        fun onStartCommand(i: Intent?, flags: Int, id: Int): Int { ran = true; return 1 }
        fun onBind(i: Intent?): Any? { ran = true; return this }
        fun c(): Boolean { ran = true; return true }
        fun a(on: Boolean) { ran = true }
    }

    /**
     * Extends JobService so cancelJob meets a real JobService receiver.
     */
    class Job : JobService() {
        var ran = false
        override fun onStartJob(params: JobParameters?): Boolean { ran = true; return true }
        override fun onStopJob(params: JobParameters?): Boolean = false
    }

    /**
     * seen holds the action of whatever intent reached the real body; it goes back to null when
     * that intent is null.
     */
    class Widget {
        var seen: String? = null
        fun onReceive(c: Context?, i: Intent?) { seen = i?.action }
    }

    @Before
    fun setUp() {
        HostInfo.framework = "LSPosed"
        H.module = object : XposedModule() {}
        // Cfg.invalidate is called so reads are not answered from values cached in an earlier
        // test.
        Cfg.invalidate()
        LocalFramework.reset()
        LocalFramework.store(Cfg.GROUP).edit().clear().commit()
    }

    /** Installs with [on] stored true and returns the install summary line. */
    private fun install(vararg on: String): String {
        // The store is cleared first, so keys from an earlier call in the same test do not carry
        // over; push_off from the second call is gone by the third.
        val e = LocalFramework.store(Cfg.GROUP).edit().clear()
        for (k in on) e.putBoolean(k, true)
        e.commit()
        ShadowLog.clear()
        BaiduPower.install(javaClass.classLoader!!, "com.baidu.BaiduMap")
        // last throws if no summary line was logged, which fails the test.
        return ShadowLog.getLogsForTag("NKBGeo").last { "baidu_power_install" in it.msg }.msg
    }

    @Test
    fun eachGateInstallsOnlyItsTier() {
        // Host classes are absent here: every tier that is let through counts its hooks as missing.
        assertTrue(install().endsWith("hooks=0 skipped=7 missing=0 pkg=com.baidu.BaiduMap"))
        // Storing one key lets one tier through: skipped drops from 7 to 6, and that tier's single
        // hook counts as missing.
        assertTrue(install("push_off").contains("skipped=6 missing=1"))
        // The hard tier covers the dispatcher, so the safe tier adds neither a hook nor a skip.
        assertTrue(install("push_hard_off", "push_off").contains("skipped=5 missing=5"))
        assertTrue(install("push_kill_off").contains("skipped=6 missing=3"))
        assertTrue(install("subproc_off").contains("skipped=6 missing=2"))
        assertTrue(install("subproc_job_off", "subproc_widget_off").contains("skipped=5 missing=6"))
        assertTrue(install("track_off").contains("skipped=6 missing=2"))
    }

    @Test
    fun oneTapActionGatesEveryTier() {
        // Unset, the power keys let everything run (the panel shows them inverted, as on).
        assertTrue(Spec.POWER_KEYS.none { Cfg.installGate(it) })
        // enableAllPower returns 7, one per tier key. With all seven tiers let through, missing is
        // the sum of the per-tier counts above: 5 (hard, which covers the safe tier) + 3 + 2 + 6 +
        // 2 = 18.
        assertEquals(7, Cfg.enableAllPower())
        ShadowLog.clear()
        BaiduPower.install(javaClass.classLoader!!, "com.baidu.BaiduMap")
        assertTrue(ShadowLog.getLogsForTag("NKBGeo").any { "hooks=0 skipped=0 missing=18" in it.msg })
    }

    /**
     * The method is found by name and argument count; !! fails the test if no such method exists,
     * and the assert fails it if the hook is refused.
     */
    private fun hooked(c: Class<*>, name: String, argc: Int, hk: XposedInterface.Hooker) =
        H.method(c, name, argc)!!.also { assertTrue(H.hook(it, "test.$name", hk)) }

    @Test
    fun hookersAnswerWithoutRunningTheOriginal() {
        val svc = Svc()
        // 2 is Service.START_NOT_STICKY. The arguments are a null intent, flags 0 and start id 1.
        assertEquals(2, LocalFramework.call(hooked(Svc::class.java, "onStartCommand", 3, BaiduPower.notSticky("s")), svc, null, 0, 1))
        assertNull(LocalFramework.call(hooked(Svc::class.java, "onBind", 1, BaiduPower.constNull("b")), svc, null))
        assertEquals(false, LocalFramework.call(hooked(Svc::class.java, "c", 0, BaiduPower.constFalse("c")), svc))
        assertNull(LocalFramework.call(hooked(Svc::class.java, "a", 1, BaiduPower.noOp("a")), svc, true))
        // ran is still false, so none of the four hookers ran the original body.
        assertFalse(svc.ran)
        // A null JobParameters skips jobFinished; the job is still reported as done.
        val job = Job()
        assertEquals(false, LocalFramework.call(hooked(Job::class.java, "onStartJob", 1, BaiduPower.cancelJob("j")), job, null))
        assertFalse(job.ran)
    }

    @Test
    fun widgetHookDropsOnlyUpdateBroadcasts() {
        val w = Widget()
        val m = hooked(Widget::class.java, "onReceive", 2, BaiduPower.widgetUpdate("w"))
        // For an update broadcast the hooker answers null, and seen stays null because the body
        // never ran.
        assertNull(LocalFramework.call(m, w, null, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)))
        assertNull(w.seen)
        LocalFramework.call(m, w, null, Intent("x.CLICK"))
        assertEquals("x.CLICK", w.seen)
        // A non-Intent argument also reaches the real onReceive.
        LocalFramework.call(m, w, null, null)
        // seen goes from "x.CLICK" back to null, which shows the real body ran with the null
        // intent.
        assertNull(w.seen)
    }
}
