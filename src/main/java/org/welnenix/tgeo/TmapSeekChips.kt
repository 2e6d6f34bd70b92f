package org.welnenix.tgeo

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.github.libxposed.api.XposedInterface
import java.util.Collections
import java.util.WeakHashMap

/**
 * 搜索框上方的快捷入口（问一问、厕所、超市、美食等横向入口）：ui_seek_chips 关闭时整排隐藏，打开时还原。
 *
 * The row has no class name to find it by. Like the fav row in TmapHomeFav it is found by its
 * labels, in the home window after the home card builds or refreshes: the innermost view holding
 * at least two different chip labels, the tool grid left out (its titles can be 问一问 and 美食 too).
 */
object TmapSeekChips {
    private val LABELS = arrayOf("问一问", "厕所", "超市", "美食")
    private val ROOTS = Collections.synchronizedMap(WeakHashMap<View, Boolean>())
    /** Row → the visibility it had before it was hidden here. */
    private val HIDDEN = Collections.synchronizedMap(WeakHashMap<View, Int>())

    @JvmStatic
    fun install(cl: ClassLoader) {
        val card = TmapHomeFav.resolveHomeCard(cl)
        if (card == null) { Diag.note("seek_chips_hook", "miss_homecard"); return }
        val after = XposedInterface.Hooker { chain ->
            chain.proceed().also { TmapHomeFav.viewOf(chain.thisObject)?.let { schedule(it) } }
        }
        H.hookSig(card, "d", "tmap_seek_chips_build", after, ViewGroup::class.java)
        H.hookSig(card, "d", "tmap_seek_chips_refresh", after, String::class.java)
    }

    /** The chips may arrive after the card, so the window is looked at twice, as for the fav row. */
    private fun schedule(v: View) {
        for (delay in longArrayOf(120, 800)) v.postDelayed({ apply(v.rootView) }, delay)
    }

    @JvmStatic
    fun refresh() {
        for (root in synchronized(ROOTS) { ArrayList(ROOTS.keys) }) apply(root)
    }

    internal fun apply(root: View) {
        ROOTS[root] = true
        if (Cfg.visible(Spec.K_SEEK_CHIPS)) {
            // Only rows hidden here come back, and only while they are still GONE.
            for (v in synchronized(HIDDEN) { ArrayList(HIDDEN.keys) }) {
                val was = HIDDEN.remove(v) ?: continue
                if (v.visibility == View.GONE) v.visibility = was
            }
            return
        }
        val row = findRow(root) ?: return
        if (row.visibility == View.GONE) return
        HIDDEN[row] = row.visibility
        row.visibility = View.GONE
        Diag.hit("seek_chips_hidden")
    }

    /** The deepest view below [root] whose labels cover two chips, or null. */
    internal fun findRow(root: View): View? {
        val labels = ArrayList<TextView>()
        collect(root, 0, labels, intArrayOf(1500))
        val seen = HashMap<View, MutableSet<String>>()
        var best: View? = null
        var bestDepth = -1
        for (t in labels) {
            var p: View? = t
            while (p != null && p !== root) {
                seen.getOrPut(p) { HashSet() }.add(t.text.toString().trim())
                p = p.parent as? View
            }
        }
        for ((v, s) in seen) {
            if (s.size < 2) continue
            var d = 0
            var p: View? = v
            while (p != null && p !== root) { d++; p = p.parent as? View }
            if (d > bestDepth) { best = v; bestDepth = d }
        }
        return best
    }

    private fun collect(v: View, depth: Int, out: MutableList<TextView>, budget: IntArray) {
        if (depth > 22 || budget[0]-- <= 0 || out.size >= 24) return
        // The home tool grid (seen by the tools part) holds tools, never the chip row.
        if (synchronized(TmapTools.HOMES) { v in TmapTools.HOMES }) return
        if (v is TextView && v.text?.toString()?.trim() in LABELS) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), depth + 1, out, budget)
    }
}
