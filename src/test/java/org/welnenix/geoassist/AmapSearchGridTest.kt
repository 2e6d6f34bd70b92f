/*
 * Covers three ways the row is removed while the search_grid switch is off. A hook on a page's
 * loadInternal rewrites the data it returns, and a hook on a helper's get prunes the cached
 * search-home value. AmapSearchGrid.schedule then hides the drawn row in a live view tree. setUp
 * clears hooks, installs ModuleEntry and stores search_grid as false, so pruning is active unless
 * a test turns it on. Page and Helper only echo their input, so any change seen comes from the
 * hooks.
 */
package org.welnenix.geoassist

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.github.libxposed.standin.LocalFramework
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 搜索页快捷金刚位: the load data and the search-home cache lose the row, and the passes hide what is rendered. */
@RunWith(RobolectricTestRunner::class)
class AmapSearchGridTest {

    class Page(c: Context) : FrameLayout(c) {
        fun loadInternal(path: String, data: Any?): Any? = data
    }
    /**
     * module is the field the get hook checks: in the test below, only cachedSearchHomeData or
     * null is pruned. get returns the builder's text for any key.
     */
    class Helper(@JvmField val module: String?, private val value: StringBuilder) {
        fun get(key: String): String = value.toString()
    }

    private val row = """[{"name":"美食"},{"name":"酒店"},{"name":"门票"},{"name":"加油"}]"""
    /**
     * home carries the row both as list and as quickLinkVO, next to banner and hot, which must
     * survive. hot repeats 酒店, showing the pruning goes by field, not by name.
     */
    private val home = """{"data":{"banner":{"title":"x"},"list":$row,"quickLinkVO":{"a":1},"hot":[{"name":"天安门"},{"name":"酒店"}]}}"""
    private val search = "path://amap_bundle_search_home/src/SearchHome.page.js"

    @Before
    fun process() {
        LocalFramework.reset()
        H.module = ModuleEntry()
        GridPrefs.set("search_grid", false)
    }

    @Test
    fun loadDataLosesTheRowOnlyOnTheSearchPageWhileOff() {
        val m = Page::class.java.getDeclaredMethod("loadInternal", String::class.java, Any::class.java)
        assertTrue(H.hook(m, "t_grid", LoadDataHooker()))
        val page = Page(Robolectric.setupActivity(Activity::class.java))
        // A String input comes back as a String: list is emptied, quickLinkVO is removed, and hot
        // and banner stay.
        val data = JSONObject(LocalFramework.call(m, page, search, home) as String).getJSONObject("data")
        assertEquals(0, data.getJSONArray("list").length())
        assertFalse(data.has("quickLinkVO"))
        assertEquals(2, data.getJSONArray("hot").length())
        assertEquals("x", data.getJSONObject("banner").getString("title"))
        // A JSONObject comes back as a new JSONObject; the host's own is left as it was.
        val obj = JSONObject(home)
        val out = LocalFramework.call(m, page, search, obj) as JSONObject
        assertFalse(out.getJSONObject("data").has("quickLinkVO"))
        assertTrue(obj.getJSONObject("data").has("quickLinkVO"))
        // Other page paths, and JSON that is not an object, come back as the very same instance,
        // not as a copy.
        assertSame(home, LocalFramework.call(m, page, "path://amap_bundle_mine/src/pages/MinePage.page.js", home))
        assertSame("[1,2]", LocalFramework.call(m, page, search, "[1,2]"))
        GridPrefs.set("search_grid", true)
        assertSame(home, LocalFramework.call(m, page, search, home))
    }

    @Test
    fun searchHomeCacheIsPrunedWhereItIsRead() {
        val get = Helper::class.java.getDeclaredMethod("get", String::class.java)
        assertTrue(H.hook(get, "t_get", StorageHelperGetHooker()))
        // read builds a fresh Helper on each call, so each case starts from its own value.
        fun read(module: String?, value: String) = LocalFramework.call(get, Helper(module, StringBuilder(value)), "QuickLinkVODataV2-internal") as String
        assertEquals("[]", read("cachedSearchHomeData", row))
        assertEquals("[]", read(null, row))
        assertEquals(row, read("userCenter", row))
        val withToolbox = """{"toolbox":$row}"""
        // Only a top-level array is pruned to []; an object holding the row under toolbox, or text
        // that is not JSON, is returned unchanged.
        assertEquals(withToolbox, read("cachedSearchHomeData", withToolbox))
        assertEquals("not json", read("cachedSearchHomeData", "not json"))
        GridPrefs.set("search_grid", true)
        assertEquals(row, read("cachedSearchHomeData", row))
    }

    @Test
    fun passesHideTheRenderedRowOneWayAtATime() {
        val a = Robolectric.setupActivity(Activity::class.java)
        val page = Page(a)
        val block = LinearLayout(a)
        for (t in arrayOf("美食", "酒店", "门票", "加油", "超划算", "扫街榜")) block.addView(LinearLayout(a).apply { addView(TextView(a).apply { text = t; minimumHeight = 40 }) })
        val history = TextView(a).apply { text = "酒店" }
        // history shows the same 酒店 text as a block item but sits outside the block, so it must
        // stay visible.
        page.addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; addView(history); addView(block) })
        a.setContentView(page)
        AmapSearchGrid.schedule(page)
        // Idling three seconds lets any delayed passes posted by schedule run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Way 0 (the DOM style) has no node here; way 1 hides the block and the check stops there.
        assertEquals(View.GONE, block.visibility)
        // The block is hidden by its visibility; its height is left nonzero.
        assertTrue(block.layoutParams.height != 0)
        assertEquals(View.VISIBLE, history.visibility)
        assertEquals(View.VISIBLE, page.visibility)
        // stripToolbox given a value that is neither text nor JSON returns null.
        assertNull(AmapSearchGrid.stripToolbox(42))
    }
}
