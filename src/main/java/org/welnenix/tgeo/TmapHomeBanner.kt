package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface
import java.util.Collections
import java.util.WeakHashMap

/**
 * 首页悬浮活动横幅（例如「新人专属」礼物图与动画推广）：ui_home_banner 关闭时从首页卡片中去掉。
 *
 * The home cards reach the page through HomeCardPresenter.e(List), where TmapHomeFav filters the
 * feed, and a card is told by its name field `j` the same way. [Anchors.M_PARSE_CARDS] names no
 * class, so the cards are taken there, after parsing. The last list each presenter got is kept,
 * so [refresh] can hand it to e(List) again and a switch turned back on shows the banner at once.
 */
object TmapHomeBanner {
    private val MARKS = arrayOf("banner", "activity", "promotion", "newuser", "new_user")
    private val LAST = Collections.synchronizedMap(WeakHashMap<Any, List<Any?>>())
    /** The switch as the cards were last handed over; refresh redoes them only when it differs. */
    @Volatile private var shown: Boolean? = null

    /** On e(List): keeps the list for [refresh], then drops the banner cards while the switch is off. */
    internal val HOOK = XposedInterface.Hooker { chain ->
        val cards = chain.getArg(0)
        if (cards is MutableList<*>) {
            chain.thisObject?.let { LAST[it] = ArrayList(cards) }
            val show = Cfg.visible(Spec.K_HOME_BANNER)
            shown = show
            if (!show) dropBanners(cards)
        }
        chain.proceed()
    }

    @JvmStatic
    fun install(cl: ClassLoader) {
        H.hookSig(H.cls(cl, TmapHomeFav.CARD_PRESENTER), "e", "tmap_home_banner", HOOK, List::class.java)
    }

    /** Removes the banner cards in place; returns how many went. */
    internal fun dropBanners(cards: MutableList<*>): Int {
        val total = cards.size
        val dropped = TmapHomeFav.dropFeedCards(cards, MARKS)
        Diag.count("home_banner", total, dropped)
        return dropped
    }

    @JvmStatic
    fun refresh() {
        val show = Cfg.visible(Spec.K_HOME_BANNER)
        if (shown == null || shown == show) return
        shown = show
        for ((presenter, cards) in synchronized(LAST) { HashMap(LAST) })
            H.call1(presenter, "e", ArrayList(cards))
    }
}
