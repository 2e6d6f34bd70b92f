/*
 * Hooks the slide card view class so that, while the home feed is hidden, the card cannot be
 * dragged or released above a computed top limit. request climbs from a view to the card and
 * registers it. register and the layout listener queue sampling on animation frames. sample
 * derives the limit from level heights, the visible content bottom, the overlap with the tab bar
 * and an 8dp margin. The two drag hooks then clamp stock results against the per-card State, which
 * is kept in a weak map.
 */
package org.welnenix.tgeo

import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.max

/**
 * Keeps the slide card's top at or below a computed limit while the home feed is hidden.
 *
 * The limit is sampled after layout changes and only applied once two consecutive
 * samples agree.
 */
object TmapPanelFit {
    private const val SLIDE = "com.tencent.map.hippy.extend.view.slideview.SlideCardView"
    /**
     * Keyed weakly, so state goes away with collected cards; each card gets one State and one
     * layout listener.
     */
    private val states = WeakHashMap<View, State>()
    /**
     * Holds the overScrollMode a view had before compact mode forced NEVER, so it can be restored.
     */
    private val scrollEffects = WeakHashMap<View, Int>()

    private class State {
        // Int.MIN_VALUE means no limit is known; the hooks then return stock values unchanged.
        var limit: Int = Int.MIN_VALUE
        // Top position of the card when collapsed (card height minus the smallest level height),
        // read by releaseTop.
        var collapsed: Int = Int.MIN_VALUE
        var pending: Boolean = false
        // Frames sampled since the last reset; schedule stops at 6.
        var rounds: Int = 0
        // Last sampled limit; a limit is accepted only when the next sample equals it.
        var previous: Int = Int.MIN_VALUE
        // Uptime of the last failed tab bar search, used to throttle retries to 500 ms.
        var lastDockMiss: Long = 0L
        var dock: WeakReference<View> = WeakReference(null)
        val locA = IntArray(2)
        val locB = IntArray(2)
    }

    @JvmStatic
    fun applyScrollEffect(view: View, compact: Boolean) {
        if (compact) {
            // Only the first original is saved, so repeated compact calls never overwrite it with
            // NEVER.
            if (!scrollEffects.containsKey(view)) scrollEffects[view] = view.overScrollMode
            if (view.overScrollMode != View.OVER_SCROLL_NEVER) {
                view.overScrollMode = View.OVER_SCROLL_NEVER
            }
        } else {
            // Views never compacted return here; the mode is restored only if it is still NEVER,
            // so a mode set elsewhere meanwhile is kept.
            val original = scrollEffects.remove(view) ?: return
            if (view.overScrollMode == View.OVER_SCROLL_NEVER) view.overScrollMode = original
        }
    }

    @JvmStatic
    fun install(cl: ClassLoader) {
        val slide = H.cls(cl, SLIDE) ?: return

        H.hookSig(slide, "getValidTopHeight", "tmap_fit_drag", object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val o = chain.proceed()
                val card = chain.thisObject as? View ?: return o
                val s = states[card] ?: return o
                // Raising the stock minimum top to the limit stops drags above it, e.g. stock 120
                // with limit 300 gives 300.
                return if (o is Int && active() && s.limit != Int.MIN_VALUE) max(o, s.limit) else o
            }
        }, Int::class.javaPrimitiveType)

        H.hookSig(H.cls(cl, "$SLIDE\$DragCallBack"), "getTop", "tmap_fit_release",
            object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val o = chain.proceed()
                    val content = chain.getArg(0) as? View ?: return o
                    // The content container's parent is taken as the card.
                    val card = content.parent as? View ?: return o
                    val s = states[card] ?: return o
                    if (o !is Int || !active() || s.limit == Int.MIN_VALUE) return o
                    // A missing velocity counts as 0, i.e. a slow release.
                    val velocity = (chain.getArg(1) as? Float) ?: 0f
                    return releaseTop(o, content.top, velocity, s.limit, s.collapsed)
                }
            }, View::class.java, Float::class.javaPrimitiveType)

        // Samples on touch down while no limit is known yet, without moving the card.
        H.hookSig(slide, "onInterceptTouchEvent", "tmap_fit_down", object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val card = chain.thisObject as? View
                val s = if (card != null) states[card] else null
                // Samples with move=false before proceeding, so the touch still reaches the stock
                // handler.
                if (card != null && s != null && s.limit == Int.MIN_VALUE) {
                    val event = chain.getArg(0) as? MotionEvent
                    if (event != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
                        sample(card, s, move = false)
                    }
                }
                return chain.proceed()
            }
        }, MotionEvent::class.java)
    }

    // true when the home feed is hidden
    private fun active(): Boolean = !Cfg.visible("ui_home_feed")

    @JvmStatic
    fun request(inside: View?) {
        var node = inside
        var depth = 0
        // Checks at most 24 ancestors; the home recycler gets its scroll effect even when no card
        // is found above it.
        while (node != null && depth++ < 24) {
            if (node.javaClass.name == "com.tencent.map.ama.newhome.widget.HomeRecycleView") {
                applyScrollEffect(node, active())
            }
            var cls: Class<*>? = node.javaClass
            // Walks the superclass chain so subclasses of the slide card also match.
            while (cls != null) {
                if (cls.name == SLIDE) {
                    register(node)
                    return
                }
                cls = cls.superclass
            }
            node = node.parent as? View
        }
    }

    private fun register(card: View) {
        var s = states[card]
        if (s == null) {
            val fresh = State()
            s = fresh
            states[card] = fresh
            // The listener captures this State; any bounds change, or any layout while no limit is
            // known, resets rounds and allows up to 6 more frames.
            card.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
                if (l != ol || t != ot || r != or || b != ob || fresh.limit == Int.MIN_VALUE) {
                    fresh.rounds = 0
                    schedule(card, fresh)
                }
            }
        }
        // If a frame is already queued it will sample; otherwise previous is cleared so two fresh
        // agreeing samples are needed.
        if (!s.pending) {
            s.previous = Int.MIN_VALUE
            s.rounds = 0
            schedule(card, s)
        }
    }

    private fun schedule(card: View, s: State) {
        // At most one frame is queued per card at a time.
        if (s.pending || s.rounds >= 6) return
        s.pending = true
        card.postOnAnimation {
            s.pending = false
            // A detached card stops the loop; a later layout change or request restarts it.
            if (!card.isAttachedToWindow) return@postOnAnimation
            s.rounds++
            if (!sample(card, s, move = true)) schedule(card, s)
        }
    }

    private fun sample(card: View, s: State, move: Boolean): Boolean {
        // Clears the limit and returns true so no retry is queued.
        if (!active()) { s.limit = Int.MIN_VALUE; return true }
        // While a drag is in progress, sampling is skipped without retrying and the limit is kept.
        if ((H.call(card, "getDragState") as? Int ?: 0) != 0) return true
        val content = H.call(card, "getContentContainer") as? View ?: return false
        val adapter = H.call(card, "getAdapter") ?: return false
        val heights = H.call(adapter, "getLevelHeights") as? List<*> ?: return false
        // E.g. card height 2000 and level heights [300, 900, 1800] give collapsed 300, middle 900
        // and viewport 1700.
        val collapsed = heights.filterIsInstance<Int>().minOrNull() ?: return false
        val middle = heights.getOrNull(1) as? Int ?: return false
        val viewport = (card.height - collapsed).coerceAtLeast(0)
        // -1 is passed when the expanded geometry is not ready.
        val measured = if (TmapTools.expandedGeometryReady()) {
            TmapTools.visibleContentBottom(content, card)
        } else {
            -1
        }
        val dock = resolveDockHeight(card, s)
        // 8dp in pixels, e.g. 22 at density 2.75.
        val margin = (8f * card.resources.displayMetrics.density).toInt()
        val limit = TmapPanelContent.compactTop(card.height, measured, dock, margin, viewport, middle)
        if (limit == Int.MIN_VALUE) return false
        s.collapsed = viewport
        // A value seen for the first time is stored and false is returned, so schedule samples it
        // again next frame.
        if (s.previous != limit) { s.previous = limit; return false }
        if (s.limit != limit && Cfg.debug()) {
            Log.i("NKTGeo", "TMFit limit=$limit content=$measured dock=$dock collapsed=$viewport " +
                "viewport=${card.height}")
        }
        s.limit = limit
        // Only moves the card down: the stored height field and the immediate height are both set
        // to card height minus limit.
        if (move && content.top < limit) {
            H.setField(card, "currentContainerViewHeight", card.height - limit)
            H.call1(card, "setHeightImmediately", card.height - limit)
        }
        return true
    }

    private fun resolveDockHeight(card: View, s: State): Int {
        var dock = s.dock.get()
        if (dock == null || !dock.isAttachedToWindow) {
            val now = SystemClock.uptimeMillis()
            // Within 500 ms of a miss, returns 0 without searching.
            if (now - s.lastDockMiss < 500L) return 0
            // The one-element array is a visit budget of 400 views shared by the whole recursion.
            dock = findDock(card.rootView, 0, intArrayOf(400)) ?: run {
                s.lastDockMiss = now
                return 0
            }
            s.dock = WeakReference(dock)
        }
        if (dock.visibility != View.VISIBLE) return 0
        card.getLocationOnScreen(s.locA)
        dock.getLocationOnScreen(s.locB)
        // Card bottom on screen minus tab bar top, e.g. top 100 and height 2000 with the bar at
        // 1950 gives 150, clamped to 0..height.
        return (s.locA[1] + card.height - s.locB[1]).coerceIn(0, card.height)
    }

    private fun findDock(v: View, depth: Int, budget: IntArray): View? {
        // Stops past depth 18 or when the budget is spent; invisible subtrees are skipped.
        if (depth > 18 || budget[0]-- <= 0 || v.visibility != View.VISIBLE) return null
        if (v.javaClass.name.endsWith("GradientTabBarContainer")) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findDock(v.getChildAt(i), depth + 1, budget)?.let { return it }
        return null
    }

    // An upward fling, or a slow release above the midpoint between limit and collapsed,
    // snaps to the limit; otherwise the stock top is kept at or below the limit.
    @JvmStatic
    fun releaseTop(i: Int, current: Int, velocity: Float, limit: Int, collapsed: Int): Int {
        if (limit == Int.MIN_VALUE) return i
        // With limit 300 and collapsed 1700 the midpoint is 1000: current 800 at velocity 0 gives
        // 300; current 1200 gives max(i, 300); velocity -80 gives 300 at any position.
        if (collapsed > limit && (velocity < -50f ||
                (velocity <= 50f && current < limit + (collapsed - limit) / 2))) return limit
        return max(i, limit)
    }
}
