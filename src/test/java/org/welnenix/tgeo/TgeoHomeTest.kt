/*
 * Tests the home-screen parts of the tgeo hooks against small local classes and views: the tab
 * filter over page infos and tab views, removal of feed and banner cards, hiding the favourites
 * row inside a card, the gate on the POI-detail renderer, and the live refresh path from a
 * settings write to MainHook. Filters are either called directly or placed as a hook on a local
 * method that is then invoked through LocalFramework.call, so the hookers run before the original.
 * Each test first resets with Fresh.process() and binds with App.ensureBound().
 */
package org.welnenix.tgeo

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.github.libxposed.standin.LocalFramework
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.welnenix.core.TmapPanel

/** Home parts: tabs, feed and banner cards, the chips row, the POI-detail block, and the live refresh. */
@RunWith(RobolectricTestRunner::class)
class TgeoHomeTest {

    class Page(@JvmField val pageName: String)
    /**
     * A page info may hold no page; the filter must keep such entries.
     */
    class Info(@JvmField val page: Page?)
    class HomeTabView(c: Context) : View(c)
    class ExploreTabView(c: Context) : View(c)
    class MeTabView(c: Context) : View(c)
    class Card(@JvmField val j: String?)
    /**
     * e copies its list into got, so got keeps what the hooked call passed on even if the caller's
     * list changes later.
     */
    class Presenter { var got: List<Any?> = emptyList(); fun e(l: List<Any?>) { got = ArrayList(l) } }
    /**
     * ran is a static counter of calls that reached the original people.
     */
    class Render { companion object { var ran = 0; @JvmStatic fun people(x: Any?) { ran++ } } }

    /**
     * Every item is taken to be a Card; its j field names the card.
     */
    private fun names(l: List<Any?>) = l.map { (it as Card).j }

    @Test
    fun tabFilterDropsHiddenPagesAndTheirViews() {
        Fresh.process()
        App.ensureBound()
        // With defaults, explorePage is dropped while the null page and the unknown custom page
        // stay.
        val pages = TmapTabBar.selectedPages(listOf(Info(Page("homePage")), Info(Page("explorePage")), Info(Page("mePage")), Info(null), Info(Page("custom"))))
        assertEquals(listOf("homePage", "mePage", null, "custom"), pages.map { (it as Info).page?.pageName })
        // The switches are then flipped: explorePage shown and mePage hidden.
        App.write("tab_explorePage", true)
        App.write("tab_mePage", false)
        val a = Fresh.app
        // Tab views are matched by simple class name; a plain View has no known tab and stays.
        val views = TmapTabBar.selectedViews(listOf(HomeTabView(a), ExploreTabView(a), MeTabView(a), View(a)))
        assertEquals(listOf("HomeTabView", "ExploreTabView", "View"), views.map { it!!.javaClass.simpleName })
        assertTrue(TmapTabBar.hidden("mePage"))
    }

    @Test
    fun feedAndBannerCardsLeaveTheHomeListAndTheBannerComesBack() {
        Fresh.process()
        App.ensureBound()
        val cards = listOf(Card("home_banner_v2"), Card("recommend_feed"), Card("route"), Card("newuser_gift"), Card(null))
        val feed = ArrayList<Any?>(cards)
        // dropFeedCards edits the list in place and returns how many it removed: the banner, the
        // feed card and newuser_gift.
        assertEquals(3, TmapHomeFav.dropFeedCards(feed))
        assertEquals(listOf("route", null), names(feed))
        val e = Presenter::class.java.getDeclaredMethod("e", List::class.java)
        assertTrue(H.hook(e, "t_banner", TmapHomeBanner.HOOK))
        val p = Presenter()
        // The hooked e gets a fresh copy of all five cards, and only the banner is dropped before
        // the original stores them.
        LocalFramework.call(e, p, ArrayList<Any?>(cards))
        assertEquals(listOf("recommend_feed", "route", null), names(p.got))
        App.write(Spec.K_HOME_BANNER, true)
        // With no further call from the test, refresh must bring the same presenter back to all
        // five cards.
        TmapHomeBanner.refresh()
        assertEquals(5, p.got.size)
    }

    @Test
    fun favRowHidesLeaveOtherContentAndTheWholeCardComesBack() {
        Fresh.process()
        App.ensureBound()
        // Both home sections start off, so the fav row and a card without a root are hidden.
        App.write("ui_home_fav", false)
        App.write("ui_home_feed", false)
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The fav row under the card root (known by its id name), beside other content without an id.
        val card = LinearLayout(a).apply { id = 0x7f0a7001 }
        @Suppress("UNCHECKED_CAST")
        (Fresh.field(TmapHomeFav::class.java, "ID_NAMES").get(TmapHomeFav) as MutableMap<Int, String>)[card.id] = "tv_home_back_card"
        val row = LinearLayout(a).apply { addView(TextView(a).apply { text = "设置家" }) }
        val other = TextView(a).apply { text = "附近" }
        card.addView(row); card.addView(other)
        val root = FrameLayout(a).apply { addView(card) }
        // Running twice checks that a second pass over an already hidden row still leaves the
        // other content visible.
        repeat(2) { TmapHomeFav.hideByLca(root, IntArray(1)) }
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(row.visibility, other.visibility))
        // A card with no Litho root is hidden whole with both switches off, and shown once one is on.
        val whole = FrameLayout(a).apply { addView(View(a)) }
        TmapHomeFav.applySections(whole)
        assertEquals(View.GONE, whole.visibility)
        App.write("ui_home_fav", true)
        // The clock moves on one second, so the second applySections runs at a later time than the
        // first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        TmapHomeFav.applySections(whole)
        assertEquals(View.VISIBLE, whole.visibility)
    }

    @Test
    fun poiDetailBlockRendersOnlyWhileItsSwitchIsOn() {
        Fresh.process()
        App.ensureBound()
        val m = Render::class.java.getDeclaredMethod("people", Any::class.java)
        // people is static, so it is later called with a null receiver.
        assertTrue(H.hook(m, "t_look", TmapLookAndLook.GATE))
        // The counter outlives a test, so it is zeroed before counting.
        Render.ran = 0
        LocalFramework.call(m, null, "data")
        // With the switch off by default, the gate never lets the call through to people.
        assertEquals(0, Render.ran)
        App.write(Spec.K_LOOK_AND_LOOK, true)
        LocalFramework.call(m, null, "data")
        assertEquals(1, Render.ran)
    }

    @Test
    fun liveRefreshShowsTheChipsRowAgainAndTakesTheFloatKey() {
        Fresh.process()
        App.ensureBound()
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // labels adds one TextView per string to any ViewGroup and returns that group.
        fun <G : ViewGroup> G.labels(vararg l: String) = apply { for (t in l) addView(TextView(a).apply { text = t }) }
        // The tool grid, known from its data push and set deeper than the row, has two chip names among its
        // titles; the row shows two chips.
        val tools = TgeoToolsTest.Grid(a).apply { h.l.add(TgeoToolsTest.Cell()) }.labels("问一问", "驾车", "美食")
        val update = TgeoToolsTest.Grid::class.java.getDeclaredMethod("updateItemList", TgeoToolsTest.Data::class.java)
        assertTrue(H.hook(update, "t_update", HomeDataFilterHook()))
        // This push lets the hook know the grid as the home tool grid.
        LocalFramework.call(update, tools, TgeoToolsTest.Data())
        val chips = LinearLayout(a).labels("厕所", "超市")
        // The tools grid sits inside its own FrameLayout, one level deeper than the chips row
        // beside it.
        val root = FrameLayout(a).apply { addView(LinearLayout(a).apply { addView(FrameLayout(a).apply { addView(tools) }); addView(chips) }) }
        a.setContentView(root)
        TmapSeekChips.apply(root)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(tools.visibility, chips.visibility))
        val installed = Fresh.field(MainHook::class.java, "INSTALLED").get(null) as AtomicBoolean
        // refreshPending is cleared so the later check sees only what float_enabled sets.
        Fresh.field(MainHook::class.java, "refreshPending").set(null, false)
        // With INSTALLED set, MainHook acts on changed keys; finally puts it back so later tests
        // are unaffected.
        installed.set(true)
        try {
            // The write reaches the hooked side's store listener, which hands the key to MainHook.
            App.write(Spec.K_SEEK_CHIPS, true)
            // 100 ms of idling lets the listener's posted work show the row.
            shadowOf(a.mainLooper).idleFor(Duration.ofMillis(100))
            assertEquals(View.VISIBLE, chips.visibility)
            // float_enabled is not applied at once; it only marks a refresh as pending.
            TmapPanel.apply("float_enabled")
            assertEquals(true, Fresh.field(MainHook::class.java, "refreshPending").get(null))
            // Idling again lets the pending refresh run while INSTALLED is still true.
            shadowOf(a.mainLooper).idleFor(Duration.ofMillis(100))
        } finally {
            installed.set(false)
        }
    }
}
