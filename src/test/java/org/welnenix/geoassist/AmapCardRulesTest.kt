/*
 * Tests how the Amap home feed drops cards whose panel switch is off. AmapFeed1521.process returns
 * null when it leaves a body unchanged. AmapCardRules.key maps a card name, or a card object, to
 * the switch key that governs it, and response and cached return the same string instance when no
 * card is removed. Before each test, store() clears the nk_amap_prefs store and the Config cache,
 * so every switch starts at its default.
 */
package org.welnenix.geoassist

import io.github.libxposed.standin.LocalFramework
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AmapCardRulesTest {

    /**
     * The bare number 7 in cardList is not an object; types renders it as "7", and the filter
     * keeps it.
     */
    private val feed = """{"data":{"mapBizList":[],"cardList":[
        {"dataType":"weather"},{"dataType":"tipsRanking"},
        {"component":{"extraInfo":{"bizName":"coupon_2024"}}},
        {"cardName":"Share_Trip-Taxi"},7,{"dataType":"poi"}]}}"""

    @Before
    fun store() {
        H.module = ModuleEntry()
        LocalFramework.store("nk_amap_prefs").edit().clear().commit()
        Config.invalidate()
    }

    /**
     * Entries that are objects give their dataType, or an empty string when they have none; other
     * entries give their toString.
     */
    private fun types(body: String?) = JSONObject(body!!).getJSONObject("data").getJSONArray("cardList")
        .let { a -> (0 until a.length()).map { (a.opt(it) as? JSONObject)?.optString("dataType") ?: a.opt(it).toString() } }

    @Test
    fun feedDropsTheCardsWhosePanelSwitchIsOff() {
        // All switches at their panel default (打开 = 显示保留): nothing is rewritten.
        assertNull(AmapFeed1521.process("http", null, feed))
        // The panel's single feed_other switch covers the board and festival rules.
        LocalFramework.store("nk_amap_prefs").edit().putBoolean("feed_other", false).putBoolean("taxi_card", false).commit()
        // Config is invalidated after the write so the next read sees the new switches.
        Config.invalidate()
        // With feed_other off, the tipsRanking card and the coupon_2024 card go; with taxi_card
        // off, the Share_Trip-Taxi card goes. weather, 7 and poi stay.
        assertEquals(listOf("weather", "7", "poi"), types(AmapFeed1521.process("http", null, feed)))
        // A payload that is neither a feed url nor carries mapBizList is left alone.
        assertNull(AmapFeed1521.process("http", "https://x/other", feed.replace("mapBizList", "other")))
    }

    @Test
    fun cardKeysFollowRuleOrderAndNesting() {
        assertEquals("feed_weather", AmapCardRules.key("weatherRanking"))
        assertEquals("feed_festival", AmapCardRules.key("couponFeed"))
        assertEquals("feed_content", AmapCardRules.key("recommend_list"))
        assertEquals("home_chips", AmapCardRules.key("frequent-locations"))
        assertNull(AmapCardRules.key(null as String?))
        // The card itself is asked before its component's extra info.
        val card = JSONObject("""{"name":"feed","component":{"extra_info":{"bizName":"taxiQs"}}}""")
        // The card's own name "feed" yields feed_content before its bizName taxiQs is looked at;
        // without a name, the bizName gives taxi_card.
        assertEquals("feed_content", AmapCardRules.key(card))
        assertEquals("taxi_card", AmapCardRules.key(JSONObject("""{"component":{"extra_info":{"bizName":"taxiQs"}}}""")))
    }

    @Test
    fun responseKeepsTheOriginalTextUnlessACardGoes() {
        // Only feed_weather is off.
        val off = object : AmapData.Settings {
            override fun enabled(key: String) = key != "feed_weather"
            override fun selected(key: String) = false
        }
        val kept = """{"data":{"mapBizList":[],"cardList":[{"dataType":"poi"}]}}"""
        // No weather card is present, so the identical input string comes back.
        assertSame(kept, AmapCardRules.response(kept, off))
        val noBiz = """{"data":{"cardList":[{"dataType":"weather"}]}}"""
        // This body has no mapBizList, so it is returned as is even though it holds a weather
        // card.
        assertSame(noBiz, AmapCardRules.cached(noBiz, off))
        val two = """{"data":{"mapBizList":[],"cardList":[{"dataType":"weather"},{"dataType":"poi"}]}}"""
        // Once mapBizList is present, the weather card is dropped and only poi remains.
        assertEquals(listOf("poi"), types(AmapCardRules.cached(two, off)))
    }
}
