/*
 * Hides chosen header icons, cards and rows on the map app's mine page by restyling the views
 * bound to matching DOM nodes. Hooks on the Ajx view's loadInternal and pageShow record the page
 * view in activeView and queue four delayed apply passes, and onConfigChanged posts one more pass
 * when a relevant key changes. Each pass gathers nodes from a depth-limited tree walk, the tree's
 * field s and the page's child views, then picks targets by screen position, attributes or exact
 * label text. Hidden views are recorded in weak sets, so that when the setting turns visible again
 * the next pass restores them with DISPLAY_FLEX.
 */
package org.welnenix.geoassist

import android.view.View
import android.view.ViewGroup
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashSet
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * “我的”页：对 MinePage.page.js 做 DOM 隐藏。
 *
 * - my_header_msg：顶栏好友/消息图标（“设置”保留）
 * - my_footprint：【足迹】卡片
 * - my_voice_car：【语音包】【车标】卡片
 * - 其余各行（订单、车辆服务、达人任务、热门活动、猜你喜欢、好友动态）：按面板所列文案找卡片，见 [ROWS]
 *
 * display 的 key 不硬编码，每次用 KeyDefine.name2Type("display") 解析。
 */
object AmapMinePage {

    /**
     * Compared only against the path after isMinePage has cut off any query or fragment.
     */
    private const val MINE_PATH = "path://amap_bundle_mine/src/pages/MinePage.page.js"
    /**
     * Passed as the display value to hide a view, while DISPLAY_FLEX is passed when restoring one.
     */
    internal const val DISPLAY_NONE = 1056964734
    private const val DISPLAY_FLEX = 1056964735

    /**
     * Each hook queues one pass per entry, so passes run 80, 260, 700 and 1500 ms after the call,
     * and views already hidden are simply set again.
     */
    private val PASS_DELAYS_MS = longArrayOf(80L, 260L, 700L, 1500L)

    /**
     * Written by both hooks and read by onConfigChanged, possibly on different threads; the weak
     * reference lets a closed page view be collected.
     */
    @Volatile private var activeView: WeakReference<View>? = null
    /**
     * Weak keys let views that are no longer referenced drop out, and the synchronized wrapper
     * gives restoreSet a lock to snapshot and clear under.
     */
    private val hiddenHeaderViews: MutableSet<View> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    private val hiddenFootprintViews: MutableSet<View> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    private val hiddenVoiceCarViews: MutableSet<View> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    /** Key to the label texts of its row, as the panel names them. */
    private val ROWS = arrayOf(
        "my_order_row" to arrayOf("订单", "收藏", "待评价"),
        "my_service_row" to arrayOf("车辆服务", "高德运动"),
        "my_task" to arrayOf("达人任务"),
        "my_promo_row" to arrayOf("热门活动"),
        "my_guess" to arrayOf("猜你喜欢"),
        "my_friends" to arrayOf("好友动态"),
    )
    /**
     * apply uses getValue, so every key in ROWS must have its set built here.
     */
    private val hiddenRows: Map<String, MutableSet<View>> = ROWS.associate { (key, _) ->
        key to Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<View, Boolean>()))
    }
    /**
     * Ensures the probe line in apply is logged at most once per process.
     */
    private val probeLogged = AtomicBoolean(false)

    @JvmStatic
    fun install(cl: ClassLoader) {
        // If the view class cannot be resolved, no hook is installed and the page is never
        // changed.
        val ajx = H.cls(cl, "com.autonavi.minimap.ajx3.views.AmapAjxView") ?: return
        H.hookSig(
            ajx, "loadInternal", "amap_mine_page_load",
            object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    // The original load runs first and its result is returned unchanged, even when
                    // the code below throws.
                    val r = chain.proceed()
                    try {
                        val path = chain.getArg(0) as? String ?: return r
                        if (!isMinePage(path)) return r
                        val view = chain.getThisObject() as? View ?: return r
                        activeView = WeakReference(view)
                        schedulePasses(view)
                    } catch (t: Throwable) {
                        if (Config.debugLog()) H.log("event=amap_mine_page_err hook=loadInternal err=${t.javaClass.simpleName}")
                    }
                    return r
                }
            },
            String::class.java, Any::class.java, String::class.java, String::class.java,
            Int::class.java, Int::class.java, String::class.java, Long::class.java, HashMap::class.java
        )
        H.hookSig(
            ajx, "pageShow", "amap_mine_page_show",
            object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val r = chain.proceed()
                    try {
                        val view = chain.getThisObject() as? View ?: return r
                        // The path comes from getAjxContext and then IAjxContext.getJsPath; a null
                        // context gives a null path, which isMinePage rejects.
                        val path = view.javaClass.getMethod("getAjxContext").invoke(view)?.let { ctx ->
                            view.javaClass.classLoader?.loadClass("com.autonavi.minimap.ajx3.context.IAjxContext")
                                ?.getMethod("getJsPath")?.invoke(ctx) as? String
                        }
                        if (!isMinePage(path)) return r
                        activeView = WeakReference(view)
                        schedulePasses(view)
                    } catch (t: Throwable) {
                        if (Config.debugLog()) H.log("event=amap_mine_page_err hook=pageShow err=${t.javaClass.simpleName}")
                    }
                    return r
                }
            },
            Boolean::class.java, Any::class.java
        )
    }

    @JvmStatic
    fun onConfigChanged(key: String?) {
        // A null key triggers a refresh for any change, and keys this page does not use are
        // ignored.
        if (key != null &&
            key != "my_header_msg" &&
            key != "my_footprint" &&
            key != "my_voice_car" &&
            key !in hiddenRows) return
        val view = activeView?.get() ?: return
        if (!view.isAttachedToWindow) return
        // Posting runs the pass on the view's thread instead of the caller's.
        view.post { apply(view) }
    }

    @JvmStatic
    fun isMinePage(path: String?): Boolean {
        if (path == null) return false
        // Example: in "…MinePage.page.js#a?b" the '#' comes before the '?', so base is cut at the
        // '#'; with "…?x#y" the '#' lies past end and base is cut at the '?'.
        val q = path.indexOf('?')
        val h = path.indexOf('#')
        val end = if (q < 0) path.length else q
        val base = if (h in 0 until end) path.substring(0, h) else path.substring(0, end)
        return base == MINE_PATH
    }

    private fun schedulePasses(view: View) {
        // Each queued pass holds the view until it runs.
        for (delay in PASS_DELAYS_MS) view.postDelayed({ apply(view) }, delay)
    }

    private fun apply(view: View) {
        // A detached view means the page is gone, so the pass does nothing.
        if (!view.isAttachedToWindow) return
        // Visibility is read before the try, so each group then either restores what it hid or
        // hides again.
        val showHeaderMsg = Config.visible("my_header_msg")
        val showFootprint = Config.visible("my_footprint")
        val showVoiceCar = Config.visible("my_voice_car")
        try {
            val cl = view.javaClass.classLoader ?: return
            val ajxCtx = view.javaClass.getMethod("getAjxContext").invoke(view) ?: return
            val ctxCls = cl.loadClass("com.autonavi.minimap.ajx3.context.IAjxContext")
            val path = ctxCls.getMethod("getJsPath").invoke(ajxCtx) as? String
            if (!isMinePage(path)) return
            val tree = ctxCls.getMethod("getDomTree").invoke(ajxCtx) ?: return
            val root = findRootNode(tree, view)
            val allNodes = collectAllNodes(tree, root, view)
            // The display key is resolved on every pass; a result of 0 aborts the pass before
            // anything is changed.
            val display = cl.loadClass("com.autonavi.jni.ajx3.dom.KeyDefine")
                .getMethod("name2Type", String::class.java).invoke(null, "display") as Int
            if (display == 0) return

            if (Config.debugLog() && probeLogged.compareAndSet(false, true)) {
                H.log(
                    "event=amap_mine_apply root=${root != null} nodes=${allNodes.size} " +
                        "hdrShow=$showHeaderMsg fpShow=$showFootprint vcShow=$showVoiceCar"
                )
            }

            // Shown groups restore views hidden earlier, while hidden groups record only views for
            // which setDisplay succeeded.
            if (showHeaderMsg) {
                restoreSet(hiddenHeaderViews, display)
            } else {
                val headerViews = findHeaderMessageViews(allNodes, view)
                for (v in headerViews) {
                    if (setDisplay(v, display, DISPLAY_NONE)) hiddenHeaderViews.add(v)
                }
                if (headerViews.isNotEmpty()) H.log("event=amap_mine_header_msg hidden=true count=${headerViews.size}")
            }

            if (showFootprint) {
                restoreSet(hiddenFootprintViews, display)
            } else {
                val footprint = findCardByKeyword(allNodes, root, arrayOf("足迹"), arrayOf("footprint", "minefootprint"))
                for (v in footprint) {
                    if (setDisplay(v, display, DISPLAY_NONE)) hiddenFootprintViews.add(v)
                }
                if (footprint.isNotEmpty()) H.log("event=amap_mine_footprint hidden=true count=${footprint.size}")
            }

            if (showVoiceCar) {
                restoreSet(hiddenVoiceCarViews, display)
            } else {
                val voiceCar = findCardByKeyword(
                    allNodes, root,
                    arrayOf("语音包", "车标"),
                    arrayOf("virtualasset", "scenecard", "voice_card", "car_logo")
                )
                for (v in voiceCar) {
                    if (setDisplay(v, display, DISPLAY_NONE)) hiddenVoiceCarViews.add(v)
                }
                if (voiceCar.isNotEmpty()) H.log("event=amap_mine_voice_car hidden=true count=${voiceCar.size}")
            }

            for ((key, labels) in ROWS) {
                val hidden = hiddenRows.getValue(key)
                if (Config.visible(key)) { restoreSet(hidden, display); continue }
                // Rows are matched by exact label text alone, because no id or class hints are
                // given.
                val rows = findCardByKeyword(allNodes, root, labels, emptyArray())
                for (v in rows) {
                    if (setDisplay(v, display, DISPLAY_NONE)) hidden.add(v)
                }
                if (rows.isNotEmpty()) H.log("event=amap_mine_row key=$key hidden=true count=${rows.size}")
            }
        } catch (t: Throwable) {
            if (Config.debugLog()) H.log("event=amap_mine_page_err err=${t.javaClass.simpleName}")
        }
    }

    /**
     * The set is snapshotted and cleared under its own lock and restyled outside it. Detached
     * views are dropped without restyling, and failed restores are not re-added.
     */
    private fun restoreSet(set: MutableSet<View>, display: Int) {
        val snap: List<View>
        synchronized(set) {
            if (set.isEmpty()) return
            snap = ArrayList(set)
            set.clear()
        }
        for (v in snap) {
            if (v.isAttachedToWindow) setDisplay(v, display, DISPLAY_FLEX)
        }
    }

    /**
     * Tries field c on the tree, then getRootNode, then a search through the page's views, in that
     * order.
     */
    private fun findRootNode(tree: Any, view: View): Any? {
        field(tree, "c")?.let { return it }
        try {
            tree.javaClass.getMethod("getRootNode").invoke(tree)?.let { return it }
        } catch (_: Throwable) {}
        return findFromViews(view, 0)
    }

    /**
     * Searches at most seven levels deep; on the first view with a node it reads field c up to
     * eight times and returns the last non-null value.
     */
    private fun findFromViews(v: View, depth: Int): Any? {
        if (depth > 6) return null
        nodeOf(v)?.let { n ->
            var cur = n
            for (i in 0 until 8) {
                cur = field(cur, "c") ?: return cur
            }
            return cur
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                findFromViews(v.getChildAt(i), depth + 1)?.let { return it }
            }
        }
        return null
    }

    private fun collectAllNodes(tree: Any, rootNode: Any?, page: View): List<Any> {
        // The identity set removes duplicates across all three sources, so a node found by the
        // tree walk is not added again.
        val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        val out = ArrayList<Any>()
        fun add(node: Any?) {
            if (node == null) return
            if (seen.add(node)) out.add(node)
        }

        fun walk(node: Any?, depth: Int) {
            // The tree walk stops below depth 12 and skips nodes already seen, which also prevents
            // cycles.
            if (node == null || depth > 12) return
            if (!seen.add(node)) return
            out.add(node)
            for (c in children(node)) walk(c, depth + 1)
        }

        walk(rootNode, 0)
        try {
            val sparse = field(tree, "s")
            if (sparse != null) {
                // A size that is not an Int counts as 0, and at most 600 values are read.
                val size = sparse.javaClass.getMethod("size").invoke(sparse) as? Int ?: 0
                val vals = sparse.javaClass.getMethod("valueAt", Int::class.javaPrimitiveType)
                for (i in 0 until size.coerceAtMost(600)) {
                    add(vals.invoke(sparse, i))
                }
            }
        } catch (_: Throwable) {}

        fun walkViews(v: View, depth: Int) {
            // The view walk covers eleven levels of the page's view hierarchy.
            if (depth > 10) return
            add(nodeOf(v))
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) walkViews(v.getChildAt(i), depth + 1)
            }
        }
        walkViews(page, 0)
        return out
    }

    /**
     * 顶栏右侧的消息/好友图标；“设置”图标不隐藏。
     */
    private fun findHeaderMessageViews(nodes: List<Any>, page: View): List<View> {
        val out = LinkedHashSet<View>()
        val dm = page.resources.displayMetrics
        // The width is floored at 1080 px, so minXRight is never below 561 (1080 × 0.52 = 561.6,
        // truncated).
        val screenW = dm.widthPixels.coerceAtLeast(1080)
        val density = dm.density
        // At density 3, the top band is 420 px, icons must be 36 to 204 px on each side, and the
        // cluster gap is 42 px.
        val maxYTop = (140f * density).toInt()
        val minXRight = (screenW * 0.52f).toInt()
        val minIconPx = (12f * density).toInt()
        val maxIconPx = (68f * density).toInt()
        val clusterGapPx = (14f * density).toInt()

        data class Cand(val x: Int, val v: View, val isSetting: Boolean)
        val cands = ArrayList<Cand>()

        for (n in nodes) {
            val id = (attr(n, "id") ?: "").lowercase()
            val cls = (attr(n, "class") ?: "").lowercase()
            val src = (attr(n, "src") ?: "").lowercase()
            val desc = (attr(n, "accessibilityValue") ?: "").lowercase()
            // && binds tighter than ||, so a src match needs a non-empty src, while the id, class
            // and description tests stand alone.
            val isSetting = src.isNotEmpty() && src.contains("setting") ||
                id.contains("setting") || cls.contains("setting") ||
                desc.contains("设置")
            // A node counts as a setting first, which keeps a node whose id holds both setting and
            // msg out of the explicit set.
            val explicitMsg = !isSetting && (
                id.contains("message") || id.contains("msg") || id.contains("friend") || id.contains("im_") ||
                    cls.contains("message") || cls.contains("friend") ||
                    src.contains("message") || src.contains("friend") || src.contains("add_user") ||
                    src.contains("chat") ||
                    desc.contains("消息") || desc.contains("好友")
                )

            val v = boundView(n) ?: continue
            if (!v.isAttachedToWindow || v.width <= 0 || v.height <= 0) continue
            val xy = IntArray(2).also { v.getLocationOnScreen(it) }
            val x = xy[0]
            val y = xy[1]
            // Explicit message nodes inside the top band skip the position, size and interaction
            // checks below.
            if (explicitMsg && y in 0..maxYTop) {
                out.add(climbSmallIconWrapper(n, v, maxIconPx))
                continue
            }
            if (y < 0 || y > maxYTop) continue

            if (x < minXRight || v.width !in minIconPx..maxIconPx || v.height !in minIconPx..maxIconPx) {
                continue
            }
            // The tag string from field f is compared with image and img, and otherwise a click
            // handler or a clickable view is required.
            val tag = field(n, "f")?.toString()
            val interactive = tag == "image" ||
                tag == "img" ||
                hasClickEvent(n) || v.isClickable
            if (!interactive) continue

            val target = climbSmallIconWrapper(n, v, maxIconPx)
            val tx = IntArray(2).also { target.getLocationOnScreen(it) }[0]
            cands.add(Cand(tx, target, isSetting))
        }

        // Runs only when no explicit icon was found. Example: candidates at x 800, 900 and 1000
        // that share no ancestry hide 800 and 900 if neither is a setting, and keep 1000.
        if (out.isEmpty() && cands.size >= 2) {
            // 右上角多枚无标识小图标：按 x 排序并去重后，除最右一枚外的非设置图标视为消息/好友。
            cands.sortBy { it.x }
            val clustered = ArrayList<Cand>()
            for (c in cands) {
                // A candidate is a duplicate if it is the same view, or lies within the gap and
                // shares an ancestor chain with an earlier one.
                val dup = clustered.any { prev ->
                    prev.v === c.v || (abs(prev.x - c.x) < clusterGapPx && containsAncestorOrDescendant(prev.v, c.v))
                }
                if (!dup) clustered.add(c)
            }
            if (clustered.size >= 2) {
                // The rightmost clustered candidate is always kept, whether or not it is a
                // setting.
                for (i in 0 until clustered.size - 1) {
                    val c = clustered[i]
                    if (!c.isSetting) out.add(c.v)
                }
            }
        }

        return out.toList()
    }

    private fun hasClickEvent(n: Any): Boolean {
        // A non-empty collection in field o is treated as a click binding.
        val o = field(n, "o")
        if (o is Collection<*> && o.isNotEmpty()) return true
        return attr(n, "onclick") != null || attr(n, "onClick") != null
    }

    /**
     * Returns the parent's bound view only when it is attached and 1 to maxPx on both sides;
     * otherwise the icon view itself is returned.
     */
    private fun climbSmallIconWrapper(n: Any, v: View, maxPx: Int): View {
        val parent = field(n, "c") ?: return v
        val pv = boundView(parent) ?: return v
        if (!pv.isAttachedToWindow || pv.width !in 1..maxPx || pv.height !in 1..maxPx) return v
        return pv
    }

    /**
     * Both parent chains end at the first parent that is not a View.
     */
    private fun containsAncestorOrDescendant(a: View, b: View): Boolean {
        var p: Any? = b
        while (p is View) {
            if (p === a) return true
            p = p.parent
        }
        p = a
        while (p is View) {
            if (p === b) return true
            p = p.parent
        }
        return false
    }

    /**
     * 按文案或 id/class 找卡片容器视图。
     */
    private fun findCardByKeyword(
        nodes: List<Any>,
        root: Any?,
        labels: Array<String>,
        hints: Array<String>
    ): List<View> {
        val out = LinkedHashSet<View>()
        for (n in nodes) {
            val text = attr(n, "text") ?: ""
            val id = (attr(n, "id") ?: "").lowercase()
            val cls = (attr(n, "class") ?: "").lowercase()
            // Labels must equal the text exactly, while hints match substrings of the lowercased
            // id and class, so hints must be lowercase.
            val matched = labels.any { text == it } ||
                hints.any { id.contains(it) || cls.contains(it) }
            if (!matched) continue
            val card = climbCardContainer(n, root) ?: continue
            val v = boundView(card) ?: continue
            if (v.isAttachedToWindow) out.add(v)
        }
        return out.toList()
    }

    /**
     * Climbs at most six steps by field c, stopping at null or root; ancestors without a laid-out
     * view still count toward the limit.
     */
    private fun climbCardContainer(n: Any, root: Any?): Any? {
        var cur: Any? = n
        var best: Any = n
        var depth = 0
        val limit = 6
        while (cur != null && depth < limit) {
            cur = field(cur, "c")
            if (cur == null || cur === root) break
            val v = boundView(cur)
            if (v != null && v.width > 0 && v.height > 0) {
                val den = v.resources.displayMetrics.density
                val xy = IntArray(2).also { v.getLocationOnScreen(it) }
                // 祖先位于顶部 110dp 内或高于 280dp 时不再算卡片，停在上一层
                if (xy[1] <= (110f * den).toInt() || v.height > (280f * den).toInt()) return best
                best = cur
            }
            depth++
        }
        return best
    }

    /**
     * Calls setStyle with 2, the display key, the value and four true flags; it returns true only
     * if the reflective call completed without throwing.
     */
    internal fun setDisplay(target: View, display: Int, value: Int): Boolean {
        return try {
            target.javaClass
                .getMethod(
                    "setStyle",
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Any::class.java,
                    Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                )
                .invoke(target, 2, display, value, true, true, true, true)
            true
        } catch (_: Throwable) {
            false
        }
    }

    internal fun nodeOf(view: View): Any? = try {
        // A view without getProperty, or with a null property, has no node.
        val prop = view.javaClass.getMethod("getProperty").invoke(view) ?: return null
        prop.javaClass.getMethod("getNode").invoke(prop)
    } catch (_: Throwable) {
        null
    }

    private fun boundView(node: Any): View? {
        // The view in field u counts only if its own node is this node, so a view now bound
        // elsewhere is rejected.
        val v = field(node, "u") as? View ?: return null
        return if (nodeOf(v) === node) v else null
    }

    /**
     * The result of method i is kept only if it is a List, with nulls removed; anything else gives
     * an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun children(node: Any): List<Any> = try {
        (node.javaClass.getMethod("i").invoke(node) as? List<Any?>)?.filterNotNull().orEmpty()
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * The result of method h is kept only if it is a String, and any reflective failure gives
     * null.
     */
    internal fun attr(node: Any, key: String): String? = try {
        node.javaClass.getMethod("h", String::class.java).invoke(node, key) as? String
    } catch (_: Throwable) {
        null
    }

    /**
     * Searches the declared fields up the superclass chain; exceptions other than
     * NoSuchFieldException reach the caller.
     */
    private fun field(owner: Any, name: String): Any? {
        var cur: Class<*>? = owner.javaClass
        while (cur != null) {
            try {
                val f = cur.getDeclaredField(name)
                f.isAccessible = true
                return f.get(owner)
            } catch (_: NoSuchFieldException) {
                cur = cur.superclass
            }
        }
        return null
    }
}
