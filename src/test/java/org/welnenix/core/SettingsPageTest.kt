package org.welnenix.core

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.welnenix.core.PanelTypes.Item
import org.welnenix.core.SettingsPage.AMAP
import org.welnenix.core.SettingsPage.BAIDU
import org.welnenix.core.SettingsPage.TMAP
import org.welnenix.geoassist.AmapToolOrder
import org.welnenix.geoassist.AmapToolOrderEditor
import org.welnenix.geoassist.Config
import org.welnenix.geoassist.SettingsActivity

/**
 * The module app's settings: what a page writes is what the hooked side reads. The hooked side
 * runs in the same JVM through the stand-in: its module (H.module) reads the remote groups
 * read-only, as getRemotePreferences does in a host.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    private lateinit var a: SettingsActivity

    @Before
    fun open() {
        org.welnenix.tgeo.Fresh.framework(null)
        val m = object : XposedModule() {}
        tgeoProcess(m)
        org.welnenix.geoassist.H.module = m
        org.welnenix.bgeo.H.module = m
        org.welnenix.bgeo.Cfg.invalidate()
        Config.invalidate()
        a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /** The tgeo Cfg keeps its stores across tests: start it as a new process with module [m]. */
    private fun tgeoProcess(m: XposedModule?) {
        org.welnenix.tgeo.H.module = m
        for (f in arrayOf("remoteCache", "localCache")) org.welnenix.tgeo.Cfg::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        org.welnenix.tgeo.Cfg::class.java.getDeclaredField("embState").apply { isAccessible = true }.set(null, -1)
        org.welnenix.tgeo.Cfg.resetBackend()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> find(page: Int, tag: String): T =
        views(a.pages[page]).first { it is T && it.tag == tag } as T

    /** Flips the key's switch on its page, as a tap does; returns what the switch shows now. */
    private fun flip(page: Int, key: String): Boolean {
        a.show(page)
        val sw = find<GlassSwitch>(page, key)
        val before = sw.isChecked
        sw.performClick()
        assertEquals(!before, sw.isChecked)
        return sw.isChecked
    }

    @Test
    fun baiduPageSwitchReachesTheHookedCfg() {
        // A group with no control (底栏: no Spec rows) is not drawn.
        assertTrue(views(a.pages[BAIDU]).none { it is TextView && it.text == "底栏" })
        val on = flip(BAIDU, "debug_log")
        org.welnenix.bgeo.Cfg.invalidate()
        assertEquals(on, org.welnenix.bgeo.Cfg.visible("debug_log", !on))
    }

    @Test
    fun amapPageSwitchReachesTheHookedConfigInverted() {
        // alimama_splash_off is an invert item: the switch shows "ad allowed", the store "blocked".
        val on = flip(AMAP, "alimama_splash_off")
        Config.invalidate()
        assertEquals(!on, Config.visible("alimama_splash_off"))
    }

    @Test
    fun tmapPageSwitchReachesTheHookedCfg() {
        val on = flip(TMAP, "ui_home_fav")
        org.welnenix.tgeo.Cfg.invalidate()
        assertEquals(on, org.welnenix.tgeo.Cfg.visible("ui_home_fav", !on))
    }

    @Test
    fun searchCountsHitsOnEveryPageAndAChipJumpsThere() {
        views(a.finder.bar()).filterIsInstance<EditText>().single().setText("调试日志")
        val chips = views(a.finder.resultsHost()).filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(listOf("百度 · 1", "高德 · 1", "腾讯 · 1"), chips)
        assertEquals(LinearLayout.HORIZONTAL, ((a.finder.resultsHost() as ViewGroup).getChildAt(0) as LinearLayout).orientation)
        views(a.finder.resultsHost()).filterIsInstance<TextView>().last().performClick()
        assertEquals(TMAP, a.current)
        assertEquals(View.VISIBLE, a.pages[TMAP].visibility)
        assertEquals(View.GONE, (find<GlassSwitch>(TMAP, "ui_home_fav").parent as View).visibility)
        assertTrue((find<GlassSwitch>(TMAP, "debug_log").parent as View).isShown)
    }

    @Test
    fun sliderSettlesIntoTheHookedConfig() {
        a.show(AMAP)
        val s = find<GlassSlider>(AMAP, "amap_fps_target")
        s.position = 2
        s.performClick()
        assertEquals(120, Config.getInt("amap_fps_target", 60))
    }

    @Test
    fun actionShowsItsCountAndSwitchesFollowTheStore() {
        assertTrue(flip(AMAP, "push_off"))
        find<TextView>(AMAP, "action").performClick()
        assertTrue(find<TextView>(AMAP, "action").text.endsWith("已写入 7 项"))
        Config.invalidate()
        assertTrue(Config.visible("push_off"))
        assertFalse(find<GlassSwitch>(AMAP, "push_off").isChecked)
    }

    @Test
    fun toolOrderEditorStoresTheMovedOrderForTheHookedSide() {
        App.service()!!.getRemotePreferences("nk_amap_prefs").edit().putString(ToolOrderCodec.KEY, "[\"3\",\"1\",\"86\"]").commit()
        val editor = AmapToolOrderEditor.entry(a)
        // 更多工具 stays last: it has no buttons and the one before it cannot move down past it.
        assertEquals(listOf("工具 3下移", "工具 1上移"), views(editor).mapNotNull { it.contentDescription?.toString() })
        views(editor).first { it.contentDescription == "工具 3下移" }.performClick()
        Config.invalidate()
        assertEquals(listOf("1", "3", "86"), AmapToolOrder.current())
    }

    @Test
    fun defaultItemsShowOnlyAnExplicitTrueAndPlainItemsTheirDefault() {
        val labels = Item("labels_on", "标注", null, true)
        // Nothing stored: the page and the hooked side agree that 调试日志 is off.
        assertFalse(find<GlassSwitch>(AMAP, "debug_log").isChecked || Config.debugLog())
        assertFalse(Config.selected("labels_on") || SettingsPage.checked(AMAP, labels))
        assertTrue(Config.visible("labels_on"))
        assertTrue(SettingsPage.checked(AMAP, Item("home_chips", "通勤")))
        App.service()!!.getRemotePreferences("nk_amap_prefs").edit().putBoolean("labels_on", true).commit()
        Config.invalidate()
        assertTrue(SettingsPage.checked(AMAP, labels))
    }

    @Test
    fun embeddedWritesLandInTheHostStoreTheHookedSideReads() {
        org.welnenix.tgeo.Fresh.framework("LSPatch")
        assertTrue(AmapPanel.write("home_chips", false))
        assertFalse(App.service()!!.getRemotePreferences("nk_amap_prefs").contains("home_chips"))
        Config.invalidate()
        assertFalse(Config.visible("home_chips"))
        // Tencent, in the module app: hasStored asks the store that read() and write() use.
        org.welnenix.tgeo.Fresh.framework(null)
        tgeoProcess(null)
        Vendor.select(Vendor.TMAP)
        assertFalse(TmapPanel.hasStored("ui_home_fav"))
        assertTrue(TmapPanel.write("ui_home_fav", false))
        assertTrue(TmapPanel.hasStored("ui_home_fav"))
    }
}
