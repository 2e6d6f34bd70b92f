package org.welnenix.geoassist

import io.github.libxposed.standin.LocalFramework
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home tool grid rule: switched-off tools leave, the saved order holds, 更多工具 (86) stays last. */
@RunWith(RobolectricTestRunner::class)
class AmapDataTest {

    private val settings = object : AmapData.Settings {
        val off = HashSet<String>()
        override fun enabled(key: String) = key !in off
        override fun selected(key: String) = false
    }

    @Before
    fun setUp() {
        H.module = null
        LocalFramework.store("nk_amap_prefs").edit().clear().putString("ui_tools_order", "[\"7\",\"5\"]").commit()
        Config.invalidate()
    }

    private fun grid() = JSONObject().put("v", "x")
        .put("id0", "5").put("size0", "1").put("name0", "驾车")
        .put("id1", "86").put("size1", "1").put("name1", "更多工具")
        .put("id2", "7").put("size2", "1").put("name2", "公交")
        .put("id3", "9").put("size3", "1").put("name3", "推广")

    @Test
    fun toolboxFiltersAndOrders() {
        settings.off += "ui_tools_allowlist"
        val out = AmapData.toolbox(grid(), settings, true, 4)
        assertEquals("7,5,9,86", AmapData.slotIds(out))
        assertEquals("公交", out.getString("name0"))
        assertEquals("x", out.getString("v"))
        // Newly seen ids join the saved order (written from the module app side here).
        assertEquals(listOf("7", "5", "9"), AmapToolOrder.current())

        // Allowlist mode keeps only catalogued tools that are switched on.
        settings.off.clear()
        settings.off += "tool_更多工具"
        assertEquals("", AmapData.slotIds(AmapData.toolbox(grid(), settings, false, 4)))
        settings.off.clear()
        settings.off += listOf("ui_tools_allowlist", "ui_tools_visible")
        assertFalse(AmapData.toolbox(grid(), settings, false, 4).has("id0"))
    }
}
