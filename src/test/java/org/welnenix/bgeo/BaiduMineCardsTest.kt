/*
 * Robolectric tests of BaiduMineCards: which card names hidden() returns for the stored switches,
 * how a write through App reaches a tracked runtime as an emitted event once the main looper runs,
 * and how script() patches a page template. setUp points HostInfo at a framework name without
 * lspatch, gives bgeo.H a bare module and empties Cfg's group store, so each test starts with
 * every switch at its default.
 */
package org.welnenix.bgeo

import android.os.Looper
import io.github.libxposed.api.XposedModule
import io.github.libxposed.standin.LocalFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.welnenix.geoassist.HostInfo

@RunWith(RobolectricTestRunner::class)
class BaiduMineCardsTest {

    class Ctx {
        val got = ArrayList<String>()
        fun emit(event: String, value: Any) { got.add("$event=$value") }
    }

    class Runtime(private val ctx: Ctx) {
        fun getTalosRuntimeContext(): Any = ctx
    }

    @Before
    fun setUp() {
        HostInfo.framework = "LSPosed"
        H.module = object : XposedModule() {}
        Cfg.invalidate()
        LocalFramework.store(Cfg.GROUP).edit().clear().commit()
    }

    /**
     * Clears the group and stores false for each given key only, so stored("mine_car") leaves
     * mine_car off and every other key unset.
     */
    private fun stored(vararg off: String) {
        val e = LocalFramework.store(Cfg.GROUP).edit().clear()
        for (k in off) e.putBoolean(k, false)
        e.commit()
    }

    @Test
    fun hiddenFollowsEachMineKeyAndTheMasterSwitch() {
        assertEquals(emptyList<String>(), BaiduMineCards.hidden())
        val names = mapOf(
            "mine_grid" to listOf("common"), "mine_car" to listOf("car"),
            "mine_voice" to listOf("voice", "oldVoice"), "mine_carnav" to listOf("carLogo"),
            "mine_sport" to listOf("sport"), "mine_build" to listOf("contribution", "ugc"),
            "mine_ops" to listOf("goldCoin", "dxmFinance", "userOperation", "shop"),
            "mine_ad" to listOf("gold", "banner"), "mine_sign" to listOf("sign"),
        )
        // Each pass clears the store first, so exactly one key is off; order matters, e.g.
        // mine_ops must give goldCoin, dxmFinance, userOperation, shop.
        for ((key, cards) in names) {
            stored(key)
            assertEquals(key, cards, BaiduMineCards.hidden())
        }
        // With the master switch off nothing is hidden, whatever the cards say.
        stored("mine_sign", "mine_car", "mine_apply")
        assertEquals(emptyList<String>(), BaiduMineCards.hidden())
    }

    @Test
    fun settingChangeReachesTrackedRuntime() {
        val ctx = Ctx()
        BaiduMineCards.track(Runtime(ctx))
        // The first emit is delivered on the main looper; idle() runs it, and with nothing stored
        // the list is empty.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("nk.mine.cards.237=[]", ctx.got.last())
        // The panel's write reaches refresh(key) through Cfg's listener on the group.
        assertTrue(App.write("mine_sign", false))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("nk.mine.cards.237=[\"sign\"]", ctx.got.last())
        val before = ctx.got.size
        // track_off is not a card key, so no event is emitted and the count stays the same.
        assertTrue(App.write("track_off", true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, ctx.got.size)
        assertTrue(App.write("mine_apply", false))
        shadowOf(Looper.getMainLooper()).idle()
        // mine_apply off overrides the still-off mine_sign, giving the empty list again.
        assertEquals("nk.mine.cards.237=[]", ctx.got.last())
    }

    private val page = "Page({initData:function(){return{}},created:function(){this.a=1}," +
        "detached:function(){this.b=2},processCardList:function(a){},processServerData:function(b){}});" +
        "<view s-for=\"cardName in cardList\"></view>" +
        "<sign isShowNewSignBtn=\"{{phoneInfo.gk !== '0' && isCarPlay !== 1}}\"/>"

    /**
     * Counts overlapping matches: count("aaa", "aa") is 2.
     */
    private fun count(s: String, part: String) = s.windowed(part.length).count { it == part }

    @Test
    fun scriptPatchesEachMarkerOnceAndOnlyOnce() {
        val out = BaiduMineCards.script(page, listOf("sign"))
        assertTrue(out.startsWith("var __nkMineBind237=(function(){var C=[\"sign\"];"))
        assertEquals(1, count(out, "created:function(){__nkMineBind237(this);this.a=1}"))
        assertEquals(1, count(out, "detached:function(){this.__nkMineDispose237&&this.__nkMineDispose237();this.b=2}"))
        assertEquals(1, count(out, "s-for=\"cardName in __nkMineCards237\""))
        assertEquals(0, count(out, "in cardList"))
        assertEquals(1, count(out, "{{__nkMineSign238 && phoneInfo.gk !== '0' && isCarPlay !== 1}}"))
        // Patched output passed back in comes out as the same instance, so patching twice changes
        // nothing.
        assertSame(out, BaiduMineCards.script(out, listOf("sign")))
        // A second card loop means another layout: the page is left alone.
        val twice = page + "<view s-for=\"cardName in cardList\"></view>"
        assertSame(twice, BaiduMineCards.script(twice, emptyList()))
    }
}
