/*
 * Tests the tool-order helpers. current reads the order the panel stores through ToolOrderCodec,
 * reconcile lays the host's tools out in that order, and remember merges a new visible order with
 * hidden entries. AmapToolbox1521.matches checks the host's installed version name.
 */
package org.welnenix.geoassist

import android.content.pm.PackageInfo
import io.github.libxposed.standin.LocalFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.welnenix.core.ToolOrderCodec

@RunWith(RobolectricTestRunner::class)
class AmapToolOrderTest {

    @Test
    fun orderReadsWhatThePanelStores() {
        H.module = ModuleEntry()
        LocalFramework.store("nk_amap_prefs").edit()
            .putString("ui_tools_order", ToolOrderCodec.encode(listOf("5", "86", "1"))).commit()
        Config.invalidate()
        // 86 (更多工具) stays last whatever the saved order says.
        assertEquals(listOf("5", "1", "9", "86"), AmapToolOrder.reconcile(AmapToolOrder.current(), listOf("1", "86", "9", "5")))
    }

    @Test
    fun rememberKeepsHiddenToolsInTheirSlots() {
        // Hidden x keeps its slot at index 1, while b and a fill the other slots in their new
        // order.
        assertEquals(listOf("b", "x", "a"), AmapToolOrder.remember(listOf("a", "x", "b"), listOf("b", "a")))
        // With 86 and a repeated a in the old order, the result is the visible order without 86:
        // b, a, c.
        assertEquals(listOf("b", "a", "c"), AmapToolOrder.remember(listOf("a", "86", "a"), listOf("b", "a", "c", "86")))
    }

    @Test
    fun toolboxRewriteOnlyFor1521() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        fun host(version: String?) = pm.installPackage(PackageInfo().apply {
            packageName = "com.autonavi.minimap"; versionName = version
        })
        val cl = javaClass.classLoader!!
        // Only a 15.21 version name matches; 15.20.1 and a missing name do not.
        host("15.21.0.2012")
        assertTrue(AmapToolbox1521.matches(cl))
        host("15.20.1")
        assertFalse(AmapToolbox1521.matches(cl))
        host(null)
        assertFalse(AmapToolbox1521.matches(cl))
    }
}
