/*
 * Loads the module entry for Amap under different process names and collects the feature names of
 * the "event=install" lines logged under NKGeo. This checks which features each process gets. The
 * main-process test also runs the host Application's onCreate through LocalFramework and expects
 * HostPrefs to hold that Application afterwards. tearDown clears the module, the framework and the
 * remembered Context.
 */
package org.welnenix.geoassist

import android.app.Application
import android.app.Instrumentation
import android.content.Context
import io.github.libxposed.standin.LocalFramework
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.welnenix.core.HostPrefs
import org.welnenix.core.Vendor

/** The entry's Amap part: installs per process, each reported, and the host Context handed to HostPrefs (by the floating layer's hook). */
@RunWith(RobolectricTestRunner::class)
class AmapEntryTest {

    @After
    fun tearDown() {
        H.module = null
        LocalFramework.reset()
        // The remembered Context would outlive this test's application.
        HostPrefs::class.java.getDeclaredField("remembered").apply { isAccessible = true }.set(null, null)
    }

    private fun installs(process: String): List<String> {
        // Resetting before each load keeps hooks and state from an earlier load out of this one.
        LocalFramework.reset()
        ShadowLog.clear()
        val cl = javaClass.classLoader!!
        LocalFramework.load(cl, process, Vendor.AMAP, cl, null)
        // The feature name is the token after "feature=", up to the next space.
        return ShadowLog.getLogsForTag("NKGeo").map { it.msg }.filter { it.startsWith("event=install ") }
            .map { it.substringAfter("feature=").substringBefore(' ') }
    }

    @Test
    fun mainProcessInstallsAndRemembersTheHostContext() {
        val main = installs(Vendor.AMAP)
        assertTrue(main.containsAll(listOf("start_probe", "launch_fast", "so_preload", "alimama", "update_block", "track")))
        val app = org.welnenix.tgeo.Fresh.hostApp(Vendor.AMAP)
        val m = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
        LocalFramework.call(m, Instrumentation(), app)
        assertSame(app, HostPrefs.hostContext())
        // The widget process installs only the subprocess feature, and the push process installs
        // nothing.
        assertTrue(installs(AmapSubprocess.PROC_WIDGET) == listOf("subprocess"))
        assertTrue(installs("com.autonavi.minimap:push").isEmpty())
    }
}
