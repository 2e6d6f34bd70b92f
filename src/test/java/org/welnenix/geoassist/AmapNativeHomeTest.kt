/*
 * Drives the home-panel hookers through small local classes built like the host's: a Store whose
 * c(key) returns JSON text, a Root view with a panel field and state and offset methods, and plain
 * layouts holding tool and tab labels. Each test changes switches through GridPrefs, which writes
 * the remote store and invalidates Config. It then calls the hooked method through LocalFramework,
 * or idles the main looper so posted view updates run. setUp clears hooks, installs ModuleEntry
 * and turns the feed, chip and tool switches on, so each test starts from an all-visible state.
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
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home panel: chips payload, compact panel states and height, tool grid visibility. */
@RunWith(RobolectricTestRunner::class)
class AmapNativeHomeTest {

    class Store {
        var value: String? = null
        /**
         * c ignores its key and always returns value, so any difference between keys in the test
         * comes from the hook.
         */
        fun c(key: String): String? = value
    }
    enum class State { COLLAPSED, ANCHORED, EXPANDED, HIDDEN }
    class Root(c: Context) : FrameLayout(c) {
        @JvmField var mSplashToolboxPanel: View? = null
        var offset = -1
        fun onState(x: Any?, from: State, to: State) {}
        fun offsetTo(v: Int) { offset = v }
    }

    private val cl = javaClass.classLoader!!
    /**
     * These are the three feed switches; turning all of them off is what makes
     * AmapNativeHome.compact() true in the state test.
     */
    private val feeds = arrayOf("feed_weather", "taxi_card", "feed_other")

    @Before
    fun process() {
        LocalFramework.reset()
        H.module = ModuleEntry()
        for (k in feeds + "home_chips" + "ui_tools_visible") GridPrefs.set(k, true)
    }

    @Test
    fun chipsPayloadIsRelabelledOrGivenWhenTheHostHasNone() {
        val m = Store::class.java.getDeclaredMethod("c", String::class.java)
        assertTrue(H.hook(m, "t_chips", ChipsPayloadHooker(cl)))
        val s = Store()
        // Trace: home has a name, so its 设置家 chip is relabelled 回家. company is an empty object, so
        // 设置单位 stays, and 常去地点 passes unchanged.
        s.value = """{"home":{"name":"A"},"company":{},"items":[{"name":"设置家"},{"name":"设置单位"},{"name":"常去地点"}]}"""
        val out = LocalFramework.call(m, s, "home_and_company_data") as String
        assertEquals(listOf("回家", "设置单位", "常去地点"), names(out))
        // Only the home_and_company_data key is rewritten; city_data returns the stored text as
        // is.
        assertEquals(s.value, LocalFramework.call(m, s, "city_data"))
        // Here there is no home but company is a plain string: 回家 goes back to 设置家, while 去单位 is
        // kept.
        s.value = """{"company":"B","items":[{"name":"回家"},{"name":"去单位"}]}"""
        assertEquals(listOf("设置家", "去单位"), names(LocalFramework.call(m, s, "home_and_company_data") as String))
        // With nothing stored, the hook supplies a default list of three chips instead of null.
        s.value = null
        assertEquals(listOf("设置家", "设置单位", "常去地点"), names(LocalFramework.call(m, s, "home_and_company_data") as String))
        GridPrefs.set("home_chips", false)
        // With home_chips off, the host's null comes back untouched.
        assertNull(LocalFramework.call(m, s, "home_and_company_data"))
    }

    private fun names(json: String): List<String> {
        val a = JSONObject(json).getJSONArray("items")
        return (0 until a.length()).map { a.getJSONObject(it).getString("name") }
    }

    @Test
    fun compactPanelFollowsStatesAndKeepsItsHeight() {
        val a = Robolectric.setupActivity(Activity::class.java)
        val root = Root(a)
        val panel = LinearLayout(a)
        root.mSplashToolboxPanel = panel
        val state = Root::class.java.getDeclaredMethod("onState", Any::class.java, State::class.java, State::class.java)
        assertTrue(H.hook(state, "t_state", CompactStateHooker()))
        // While any feed is on, the panel stays visible on a move to COLLAPSED.
        LocalFramework.call(state, root, null, State.EXPANDED, State.COLLAPSED)
        assertEquals(View.VISIBLE, panel.visibility)
        assertFalse(AmapNativeHome.compact())
        for (k in feeds) GridPrefs.set(k, false)
        assertTrue(AmapNativeHome.compact())
        LocalFramework.call(state, root, null, State.EXPANDED, State.COLLAPSED)
        // In compact mode the collapsed panel becomes INVISIBLE; the move to ANCHORED below brings
        // it back.
        assertEquals(View.INVISIBLE, panel.visibility)
        LocalFramework.call(state, root, null, State.COLLAPSED, State.ANCHORED)
        assertEquals(View.VISIBLE, panel.visibility)

        val offset = Root::class.java.getDeclaredMethod("offsetTo", Int::class.java)
        assertTrue(H.hook(offset, "t_size", SizeOverrideHooker()))
        root.layout(0, 0, 1000, 2000)
        // sizes holds per-root numbers. With compact on, the hooked offset becomes the height
        // minus the fourth entry minus the status bar, here 2000 − 400 − statusBar, and the
        // requested 5 is dropped.
        AmapNativeHome.sizes[root] = intArrayOf(1000, 2000, 0, 400)
        LocalFramework.call(offset, root, 5)
        assertEquals(2000 - 400 - AmapNativeHome.statusBar(root), root.offset)
        GridPrefs.set("taxi_card", true)
        // Turning one feed back on ends compact mode, and the requested offset passes through
        // unchanged.
        LocalFramework.call(offset, root, 5)
        assertEquals(5, root.offset)
    }

    @Test
    fun toolGridHidesBySwitchOrWhenNoToolIsLeft() {
        val a = Robolectric.setupActivity(Activity::class.java)
        val box = LinearLayout(a)
        val grid = LinearLayout(a).apply { repeat(5) { addView(TextView(a).apply { text = "t$it" }) } }
        val chips = LinearLayout(a).apply { for (t in arrayOf("设置家", "设置单位")) addView(TextView(a).apply { text = t }) }
        box.addView(grid)
        box.addView(chips)
        a.setContentView(box)
        // Results of decorateHomeRow are checked only after idling the main looper, where posted
        // view work runs.
        AmapNativeHome.decorateHomeRow(box, cl, a)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, grid.visibility)
        GridPrefs.set("home_chips", false)
        // The store change alone reaches the panel that is up (the page says at once).
        GridPrefs.set("ui_tools_visible", false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, grid.visibility)
        GridPrefs.set("ui_tools_visible", true)
        // With every tool hidden, the grid has nothing left to show, so after a fresh decorate it
        // is GONE even with its switch on. The chip row, whose home_chips switch is still off,
        // goes too.
        for (i in 0 until grid.childCount) grid.getChildAt(i).visibility = View.GONE
        AmapNativeHome.decorateHomeRow(box, cl, a)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, grid.visibility)
        assertEquals(View.GONE, chips.visibility)
    }

    @Test
    fun bottomTabsFollowTheirSwitchesAndTheBarGoesWithOnlyHomeLeft() {
        val a = Robolectric.setupActivity(Activity::class.java)
        val labels = listOf("首页", "探索", "长按说话", "打车", "我的")
        // Each tab is a LinearLayout wrapping one TextView label; shown() maps the visible
        // children back to those labels by index.
        val bar = LinearLayout(a).apply { for (l in labels) addView(LinearLayout(a).apply { addView(TextView(a).apply { text = l }) }) }
        a.setContentView(FrameLayout(a).apply { addView(bar) })
        AmapNativeHome.bindTabs(a.window.decorView)
        fun shown() = (0 until bar.childCount).filter { bar.getChildAt(it).visibility == View.VISIBLE }.map { labels[it] }
        // A store change alone reaches the bar; the tabs left on share the width.
        GridPrefs.set("tab_打车", false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("首页", "探索", "长按说话", "我的"), shown())
        assertEquals(1f, (bar.getChildAt(4).layoutParams as LinearLayout.LayoutParams).weight)
        for (l in listOf("探索", "长按说话", "我的")) GridPrefs.set("tab_$l", false)
        shadowOf(Looper.getMainLooper()).idle()
        // With only 首页 left on, the whole bar goes GONE; turning 我的 back on restores it with two
        // tabs.
        assertEquals(View.GONE, bar.visibility)
        GridPrefs.set("tab_我的", true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(listOf("首页", "我的"), shown())
    }
}
