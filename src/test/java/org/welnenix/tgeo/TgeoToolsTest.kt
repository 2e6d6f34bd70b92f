/*
 * Tests the home tool grid: MoreFilterHook on an adapter's data setter, the rules of
 * TmapTools.filterData, and HomeDataFilterHook on the grid's updateItemList, with
 * TmapTools.refresh posting the last data again. The local classes follow the shape the filters
 * walk: Data.a is a group whose b list holds cells, and each cell's a is a tool with a name.
 * Settings are tool_<id> booleans plus ui_tool_grid and the allowlist key, written through
 * App.write after Fresh.process() and App.ensureBound().
 */
package org.welnenix.tgeo

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.github.libxposed.standin.LocalFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The home tool grid: its filter, the grid's own data push, and the refresh after a setting changes. */
@RunWith(RobolectricTestRunner::class)
class TgeoToolsTest {

    class Tool(@JvmField val name: String?)
    class Cell(@JvmField var a: Any? = null, @JvmField var c: Any? = null)
    class Grp { @JvmField var a: Any? = "g"; @JvmField var b: List<Any?>? = null }
    class Data {
        /**
         * d starts true; the more filter sets it false.
         */
        @JvmField var a: Grp? = null; @JvmField var b: Any? = null; @JvmField var c: Any? = null; @JvmField var d: Any? = true
        fun c(): Any? = a
    }
    /**
     * l is the adapter's current cells; a records the data it was handed.
     */
    class Adapter { @JvmField var l: MutableList<Any?> = ArrayList(); var seen: Data? = null; fun a(d: Data) { seen = d }; fun k() {} }
    class Grid(ctx: Context) : FrameLayout(ctx) {
        /**
         * got and ratio record what updateItemList and a(Float) were given, for the assertions.
         */
        @JvmField var h: Adapter = Adapter(); var got: Data? = null; var ratio = 0f
        fun updateItemList(d: Data) { got = d }
        fun a(f: Float) { ratio = f }
        fun getViewMaxHeight(): Int = 300
    }

    /**
     * Builds one group with one cell per id; a null id gives a tool with no name.
     */
    private fun data(vararg ids: String?) = Data().apply { a = Grp().apply { b = ids.map { Cell(Tool(it)) } } }
    /**
     * Reads the names back through the same shape and throws if any level is missing.
     */
    private fun ids(d: Data?) = d!!.a!!.b!!.map { ((it as Cell).a as Tool).name }

    @Test
    fun moreFilterKeepsTheChosenToolsAndDropsTheSyntheticMore() {
        Fresh.process()
        App.ensureBound()
        App.write("tool_taxi", false)
        App.write("tool_meishi", true)
        App.write("tool_more", false)
        val m = Adapter::class.java.getDeclaredMethod("a", Data::class.java)
        assertTrue(H.hook(m, "t_more", MoreFilterHook()))
        // The adapter starts with the synthetic more cell and car; only car is left afterwards.
        val adapter = Adapter().apply { l.add(Cell(Tool("more"))); l.add(Cell(Tool("car"))) }
        val original = data("car", "taxi", "meishi", "jiudian", null)
        LocalFramework.call(m, adapter, original)
        // car stays, taxi is off, meishi is on, jiudian is off by default under the allowlist, and
        // the nameless tool is kept.
        assertEquals(listOf("car", "meishi", null), ids(adapter.seen))
        assertEquals(false, adapter.seen!!.d)
        // The original keeps all five cells, so the filter works on a copy.
        assertEquals(5, original.a!!.b!!.size)
        assertEquals(listOf("car"), adapter.l.map { ((it as Cell).a as Tool).name })
        // Allowlist off: jiudian (off only by default) stays, taxi (switched off) still goes.
        App.write(Spec.K_TOOLS_ALLOWLIST, false)
        LocalFramework.call(m, adapter, original)
        assertEquals(listOf("car", "meishi", "jiudian", null), ids(adapter.seen))
    }

    @Test
    fun filterRulesForDefaultsExplicitToolsAndGridOff() {
        Fresh.process()
        App.ensureBound()
        // Defaults alone never empty the grid: the original data goes on.
        val unknown = data("jiudian", "newtool")
        // newtool has no switch and jiudian is off by default, so filtering would leave nothing;
        // the very same object is returned.
        assertSame(unknown, TmapTools.filterData(unknown))
        App.write("tool_newtool", true)
        // Switching newtool on explicitly keeps it, while jiudian is still dropped.
        assertEquals(listOf("newtool"), ids(TmapTools.filterData(data("jiudian", "newtool")) as Data))
        App.write("ui_tool_grid", false)
        // With the grid off, every tool goes, even car.
        assertEquals(emptyList<String>(), ids(TmapTools.filterData(data("car")) as Data))
    }

    @Test
    fun gridPushExpandsHidesWhenEmptyAndIsRepostedOnAToolChange() {
        Fresh.process()
        App.ensureBound()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Setting the grid as content attaches it to a window, so the hook's posted work can reach
        // it.
        val grid = Grid(activity).also { activity.setContentView(it) }
        val update = Grid::class.java.getDeclaredMethod("updateItemList", Data::class.java)
        assertTrue(H.hook(update, "t_update", HomeDataFilterHook()))
        val d = data("car", "bus")
        // The adapter list is still empty, so the push leaves the grid hidden.
        LocalFramework.call(update, grid, d)
        // a(1.0f) is void; it ran, so the grid counts as forced open.
        assertEquals(1f, grid.ratio)
        assertTrue(TmapTools.gridForced)
        assertEquals(View.GONE, grid.visibility)
        // One cell in the adapter makes the next push show the grid.
        grid.h.l.add(Cell(Tool("car")))
        LocalFramework.call(update, grid, d)
        assertEquals(View.VISIBLE, grid.visibility)
        // got is cleared so the next assertion proves refresh itself called updateItemList.
        grid.got = null
        App.write("tool_bus", false)
        TmapTools.refresh()
        Fresh.idle()
        // refresh hands back the very same data object the grid was last pushed, not a new one.
        assertSame(d, grid.got)
        // HOMES keeps an entry for the grid after it has been pushed.
        assertNotSame(null, TmapTools.HOMES[grid])
    }
}
