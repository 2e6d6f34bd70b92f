package org.welnenix.geoassist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 高德首页原生面板：紧凑首页（首页卡片全部关闭时不加载卡片画布，面板收到搜索框 + 工具 + 通勤入口的高度）、
 * 首页工具宫格（ui_tools_visible）、设置家 / 设置单位 / 常去地点（home_chips）、底栏各标签（tab_*），改动即时生效。
 *
 * The home classes have no names in the code: when NewMapActivity resumes, its window is searched
 * for the root view owning mSplashToolboxPanel, and the pieces are hooked on what that root, its
 * panel, the feed canvas (the view with the canvas load method) and the chips row show by shape.
 */
class AmapNativeHome {
    companion object {
        private const val ACTIVITY = "com.autonavi.map.activity.NewMapActivity"
        private const val PANEL = "mSplashToolboxPanel"
        private const val CHIPS_TAG = "nk_home_chips"
        /** The home feed-card switches: all off makes the home compact. */
        private val FEED_KEYS = arrayOf("feed_weather", "taxi_card", "feed_other")
        /** The switches the tool row is decorated by. */
        private val ROW_KEYS = arrayOf("ui_tools_visible", "home_chips")
        private val CHIP_LABELS = setOf("设置家", "设置单位", "常去地点", "回家", "去单位")

        /** What a canvas load was called with, to call it again after a settings change. */
        class CanvasSource(
            val view: WeakReference<View>,
            val load: Method,
            val box: WeakReference<Any>,
            val kit: WeakReference<Any>,
            val flag: Boolean,
        )

        /** What a V3 toolbox init built: the tool row box and the init's context and arguments. */
        class Built(val box: ViewGroup, val ctx: Context, val key: String, val mode: Int, val data: JSONObject, val row: View?)

        @Volatile var canvasSource: CanvasSource? = null
        @Volatile var canvasSignature: String? = null
        @Volatile var panelRef: WeakReference<View>? = null
        @Volatile var quickService: WeakReference<View>? = null
        @Volatile var built: Built? = null
        @Volatile var builtSignature: String? = null
        /** The factory that built a tool row inside a toolbox init; set, the init's own fallback is skipped. */
        @Volatile var factoryMethod: Method? = null
        @Volatile var chipsFuseBlown = false
        /** Visible tools per grid holder: absent keeps the grid, 0 hides it. */
        val GRID_COUNTS: MutableMap<Any, Int> = Collections.synchronizedMap(WeakHashMap())
        /** Per home root: width, height, panel top, panel height kept in compact mode. */
        val sizes: MutableMap<View, IntArray> = Collections.synchronizedMap(WeakHashMap())
        val IN_TOOLBOX_INIT = ThreadLocal<Boolean>()
        val V3_INIT_CTX = ThreadLocal<Context>()

        @Volatile private var grid: WeakReference<ViewGroup>? = null
        /** The root's one-int method (the panel height the compact size replaces). */
        @Volatile private var sizeMethod: Method? = null
        /** The host's last home_and_company_data value. */
        @Volatile private var payload: String? = null
        private val BOUND: MutableSet<Class<*>> = Collections.synchronizedSet(HashSet())
        private val IS_ROOT = ConcurrentHashMap<Class<*>, Boolean>()

        @JvmStatic
        fun install(cl: ClassLoader) {
            // The chips payload getter the code's log names: wm3.c(key).
            for (m in H.cls(cl, "wm3")?.declaredMethods.orEmpty()) {
                if (m.name == "c" && m.parameterTypes.firstOrNull() == String::class.java && m.returnType != Void.TYPE) {
                    H.hook(m, "amap_home_chips_payload", ChipsPayloadHooker(cl))
                }
            }
            val act = H.cls(cl, ACTIVITY) ?: return H.log(Log.WARN, "NKGeo", "event=amap_home_miss what=NewMapActivity")
            H.hook(H.method(act, "onResume"), "amap_home_resume", XposedInterface.Hooker { chain ->
                chain.proceed().also {
                    val a = chain.thisObject as? Activity
                    if (a != null && act.isInstance(a)) runCatching { watch(a.window.decorView, cl); bindTabs(a.window.decorView) }
                }
            })
        }

        /** Binds the home root now, or at the first layout that shows it (40 layouts at most). */
        private fun watch(decor: View, cl: ClassLoader) {
            findRoot(decor, 0)?.let { return bind(it, cl) }
            decor.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                var tries = 0
                override fun onGlobalLayout() {
                    val root = findRoot(decor, 0)
                    if (root == null && ++tries < 40) return
                    decor.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    root?.let { runCatching { bind(it, cl) } }
                }
            })
        }

        private fun findRoot(v: View, depth: Int): View? {
            if (IS_ROOT.getOrPut(v.javaClass) { ownsPanel(v.javaClass) }) return v
            if (v is ViewGroup && depth < 24) for (i in 0 until v.childCount) findRoot(v.getChildAt(i), depth + 1)?.let { return it }
            return null
        }

        private fun ownsPanel(c: Class<*>): Boolean {
            var k: Class<*>? = c
            while (k != null && !k.name.startsWith("android.")) {
                if (runCatching { k!!.declaredFields.any { it.name == PANEL } }.getOrDefault(false)) return true
                k = k.superclass
            }
            return false
        }

        /** Hooks the shapes once per class, then does for this root what QuickServiceHooker does after its method. */
        private fun bind(root: View, cl: ClassLoader) {
            hookShapes(root, cl)
            val panel = H.getObjectField(root, PANEL) as? View
            quickService = WeakReference(root)
            panel?.let { panelRef = WeakReference(it) }
            refresh()
            if (compact() && panel != null) {
                prepareCompactPanel(root, panel)
                resize(root)
            }
        }

        private fun hookShapes(root: View, cl: ClassLoader) {
            val rc = root.javaClass
            if (BOUND.add(rc)) {
                // The panel field is assigned while the root is built.
                rc.declaredConstructors.forEach { H.hook(it, "amap_home_quick", QuickServiceHooker()) }
                val ints = ArrayList<Method>()
                for (m in AmapSearchGrid.declared(rc)) {
                    val p = m.parameterTypes
                    when {
                        m.name == "onFinishInflate" && p.isEmpty() -> H.hook(m, "amap_home_quick", QuickServiceHooker())
                        p.size == 3 && p[1] == p[2] && p[1].isEnum &&
                            p[1].enumConstants.any { (it as Enum<*>).name == "EXPANDED" } -> H.hook(m, "amap_home_state", CompactStateHooker())
                        m.name == "onSizeChanged" && p.size == 4 || m.name == "onLayout" && p.size == 5 ->
                            H.hook(m, "amap_home_size", SizeResetHooker())
                        p.firstOrNull() == Context::class.java && m.returnType == View::class.java ->
                            H.hook(m, "amap_home_empty_panel", CompactEmptyViewHooker())
                        m.declaringClass == rc && p.contentEquals(arrayOf(Int::class.java)) -> ints.add(m)
                    }
                }
                if (ints.size == 1) {
                    sizeMethod = ints[0]
                    H.hook(ints[0], "amap_home_size_override", SizeOverrideHooker())
                } else H.log(Log.WARN, "NKGeo", "event=amap_home_miss what=one_int_method n=${ints.size}")
            }
            val panel = H.getObjectField(root, PANEL) as? ViewGroup
            var v3 = false
            if (panel != null && BOUND.add(panel.javaClass)) for (m in AmapSearchGrid.declared(panel.javaClass)) {
                val p = m.parameterTypes
                if (p.size == 3 && !p[0].isPrimitive && !p[1].isPrimitive && p[2] == Int::class.java) {
                    v3 = p[0] == Context::class.java
                    H.hook(m, "amap_home_toolbox", if (v3) ToolboxInitV3Hooker(cl) else ToolboxInitV2Hooker(cl))
                } else if (p.isNotEmpty() && ViewGroup::class.java.isAssignableFrom(m.returnType)) {
                    H.hook(m, "amap_home_group", RememberGroupHooker())
                }
            }
            canvasIn(root)?.let { (view, load) ->
                if (BOUND.add(view.javaClass)) {
                    H.hook(load, "amap_home_canvas", CanvasSourceHooker(load))
                    for (m in AmapSearchGrid.declared(view.javaClass)) {
                        if (m == load) continue
                        if (m.name == "load" && m.returnType == Void.TYPE) H.hook(m, "amap_home_canvas_bypass", CompactBypassHooker())
                        else if (m.parameterTypes.firstOrNull() == Context::class.java && m.returnType == View::class.java) {
                            H.hook(m, "amap_home_empty_view", CompactEmptyViewHooker())
                        }
                    }
                }
            }
            // The host's chips row: rebuilt by its own void methods taking data.
            val row = panel?.let(::findNativeChipsRow)
            if (row != null && row.tag != CHIPS_TAG && !row.javaClass.name.startsWith("android.") && BOUND.add(row.javaClass)) {
                for (m in AmapSearchGrid.declared(row.javaClass)) {
                    val p = m.parameterTypes
                    if (m.returnType == Void.TYPE && p.isNotEmpty() && !p[0].isPrimitive) {
                        H.hook(m, "amap_home_chips_build", if (v3) ChipsBuildV3Hooker(cl) else ChipsBuildV2Hooker(cl))
                    }
                }
            }
        }

        /** The feed canvas: a view group with load(box, kit) or load(box, kit, boolean). */
        private fun canvasIn(v: View, depth: Int = 0): Pair<View, Method>? {
            if (v is ViewGroup) {
                AmapSearchGrid.declared(v.javaClass).firstOrNull { m ->
                    val p = m.parameterTypes
                    m.name == "load" && (p.size == 2 || p.size == 3 && p[2] == Boolean::class.java) &&
                        !p[0].isPrimitive && !p[1].isPrimitive
                }?.let { return v to it.also { it.isAccessible = true } }
                if (depth < 20) for (i in 0 until v.childCount) canvasIn(v.getChildAt(i), depth + 1)?.let { return it }
            }
            return null
        }

        // ---- compact home ----

        /** Compact home: every home feed card is off, so nothing is shown below the tools. */
        fun compact(): Boolean = !feedSignature().contains('1')

        fun feedSignature(): String = FEED_KEYS.joinToString("", transform = FeedSignatureFlag)

        fun signature(): String = ROW_KEYS.joinToString("", transform = FeedSignatureFlag)

        /**
         * Applies changed settings to the home that is up: the tool row and chips when their switches
         * changed, and the canvas (hidden, or loaded again) and panel size when the feed cards changed.
         */
        fun refresh() {
            try {
                applyTabs()
                val sig = signature()
                if (sig != builtSignature) {
                    builtSignature = sig
                    val b = built
                    if (b != null) b.box.javaClass.classLoader?.let { decorateHomeRow(b.box, it, b.ctx) }
                    else grid?.get()?.let { it.post(DecorateHomeRowRunnable(it)) }
                    (panelRef?.get() as? ViewGroup)?.let(::findNativeChipsRow)?.let(::applyChips)
                }
                val feed = feedSignature()
                if (feed == canvasSignature) return
                canvasSignature = feed
                val c = compact()
                val src = canvasSource
                val root = quickService?.get()
                (src?.view?.get() ?: root?.let { canvasIn(it)?.first })?.visibility = if (c) View.GONE else View.VISIBLE
                if (!c && src != null) reload(src)
                root?.let { sizes.remove(it); if (c) resize(it) else it.requestLayout() }
                H.log("event=amap_home_refresh compact=$c feed=$feed row=$sig")
            } catch (t: Throwable) {
                H.log(Log.WARN, "NKGeo", "event=amap_home_refresh_err $t")
            }
        }

        private fun reload(src: CanvasSource) {
            val v = src.view.get() ?: return
            val box = src.box.get() ?: return
            val kit = src.kit.get() ?: return
            v.post {
                runCatching { if (src.load.parameterTypes.size == 3) src.load.invoke(v, box, kit, src.flag) else src.load.invoke(v, box, kit) }
            }
        }

        /** Compact panel: the feed canvas goes, the panel lays out again around what is left. */
        fun prepareCompactPanel(root: View, panel: View) {
            (canvasSource?.view?.get() ?: canvasIn(root)?.first)?.visibility = View.GONE
            panel.requestLayout()
        }

        /** Measures the panel's visible content and keeps it in [sizes]; compact mode only. */
        fun resize(root: View) {
            if (!compact()) return
            val panel = H.getObjectField(root, PANEL) as? ViewGroup ?: return
            val keep = (0 until panel.childCount).map(panel::getChildAt)
                .filter { it.visibility == View.VISIBLE && it.height > 0 }.maxOfOrNull { it.bottom } ?: return
            sizes[root] = intArrayOf(root.width, root.height, panel.top, keep + panel.paddingBottom)
            rebound(root)
        }

        fun statusBar(v: View): Int {
            @Suppress("DEPRECATION")
            v.rootWindowInsets?.systemWindowInsetTop?.takeIf { it > 0 }?.let { return it }
            val id = v.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) v.resources.getDimensionPixelSize(id) else 0
        }

        /** Puts the panel back at the compact height through the root's one-int method. */
        fun rebound(root: View) {
            val m = sizeMethod?.takeIf { it.declaringClass.isInstance(root) } ?: return
            val size = sizes[root] ?: return
            root.post { runCatching { m.invoke(root, max(0, root.height - size[3] - statusBar(root))) } }
        }

        /** The view tree under [v], one line per view (debug_log only). */
        fun dumpTree(tag: String, v: View) {
            if (!Config.debugLog()) return
            val sb = StringBuilder("event=amap_home_tree tag=").append(tag)
            var n = 0
            fun walk(x: View, depth: Int) {
                if (n++ >= 150 || depth > 12) return
                sb.append('\n').append("  ".repeat(depth)).append(x.javaClass.simpleName)
                    .append(' ').append(x.width).append('x').append(x.height).append(" vis=").append(x.visibility)
                if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i), depth + 1)
            }
            walk(v, 0)
            H.log(sb.toString())
        }

        // ---- tool row ----

        /** A row group a factory built inside a toolbox init: kept as what the init built, decorated once filled. */
        fun remember(chain: XposedInterface.Chain, g: ViewGroup) {
            if (IN_TOOLBOX_INIT.get() != true) return
            factoryMethod = chain.executable as? Method
            val ctx = V3_INIT_CTX.get() ?: g.context
            built = Built(g, ctx, "", 0, JSONObject(), null)
            builtSignature = signature()
            g.post { g.javaClass.classLoader?.let { decorateHomeRow(g, it, ctx) } }
        }

        /** The tool grid's visibility (counted now, applied posted) and the chips row's. */
        fun decorateHomeRow(box: ViewGroup, cl: ClassLoader, ctx: Context) {
            toolGrid(box)?.let { g ->
                grid = WeakReference(g)
                GRID_COUNTS[g] = (0 until g.childCount).count { g.getChildAt(it).visibility == View.VISIBLE }
                g.post(DecorateHomeRowRunnable(g))
            }
            findNativeChipsRow(box)?.let(::applyChips)
        }

        /** The grid last decorated, for AmapHomeTools. */
        internal fun gridHolder(): ViewGroup? = grid?.get()

        /** The group below [box] with the most cells (four at least), the chips row aside. */
        private fun toolGrid(box: ViewGroup): ViewGroup? {
            val chips = findNativeChipsRow(box)
            var best: ViewGroup? = null
            fun walk(g: ViewGroup, depth: Int) {
                if (g !== chips && g.childCount >= 4 && g.childCount > (best?.childCount ?: 0)) best = g
                if (depth < 4) for (i in 0 until g.childCount) (g.getChildAt(i) as? ViewGroup)?.let { walk(it, depth + 1) }
            }
            walk(box, 0)
            return best
        }

        fun applyToolGridVisibility(g: ViewGroup, show: Boolean) {
            g.visibility = if (show) View.VISIBLE else View.GONE
        }

        // ---- chips row ----

        private fun applyChips(row: View) {
            row.visibility = if (Config.visible("home_chips")) View.VISIBLE else View.GONE
        }

        /** Host chips-row builders: the row is built as the host does, then kept or hidden per home_chips. */
        fun chipsHook(chain: XposedInterface.Chain, cl: ClassLoader, label: String): Any? {
            val r = chain.proceed()
            try {
                (r as? View ?: chain.thisObject as? View)?.let {
                    applyChips(it)
                    if (AmapSearchGrid.ONCE.add("chips:$label")) H.log("event=home_chips_build via=$label show=${it.visibility == View.VISIBLE}")
                }
            } catch (_: Throwable) {}
            return r
        }

        /**
         * Remembers the host's home_and_company_data; when it holds nothing, a payload of the three
         * chips (named as home and company are set) is given instead, else null.
         */
        fun injectChipsPayload(cl: ClassLoader, original: Any?): String? {
            val s = original?.toString()?.trim()
            payload = s
            if (!s.isNullOrEmpty() && s != "{}" && s != "[]" && s != "null") return null
            val items = JSONArray()
            chipLabels(cl).forEach { items.put(JSONObject().put("name", it)) }
            return JSONObject().put("items", items).toString()
        }

        /** 设置家 ↔ 回家 and 设置单位 ↔ 去单位 by whether home and company are set; unchanged otherwise. */
        fun relabelChips(s: String, cl: ClassLoader): String {
            fun swap(t: String, unset: String, set: String, isSet: Boolean) =
                if (isSet) t.replace("\"$unset\"", "\"$set\"") else t.replace("\"$set\"", "\"$unset\"")
            return swap(swap(s, "设置家", "回家", homeSet(cl)), "设置单位", "去单位", companySet(cl))
        }

        fun homeSet(cl: ClassLoader): Boolean = entrySet("home")

        fun companySet(cl: ClassLoader): Boolean = entrySet("company")

        /** Whether the last payload holds a non-empty [key] entry (an object or a text). */
        private fun entrySet(key: String): Boolean {
            fun find(x: Any?): Boolean = when (x) {
                is JSONObject -> x.opt(key).let { it is JSONObject && it.length() > 0 || it is String && it.isNotBlank() } ||
                    x.keys().asSequence().any { find(x.opt(it)) }
                is JSONArray -> (0 until x.length()).any { find(x.opt(it)) }
                else -> false
            }
            return runCatching { find(JSONTokener(payload ?: return false).nextValue()) }.getOrDefault(false)
        }

        private fun chipLabels(cl: ClassLoader) =
            listOf(if (homeSet(cl)) "回家" else "设置家", if (companySet(cl)) "去单位" else "设置单位", "常去地点")

        /** Opens a chip's scheme in the host. */
        fun openChipsScheme(ctx: Context, scheme: String, idx: Int) {
            if (scheme.isBlank()) return H.log("event=home_chips_click idx=$idx scheme=none")
            runCatching {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(scheme)).setPackage(ctx.packageName)
                if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(i)
            }.onFailure { H.log(Log.WARN, "NKGeo", "event=home_chips_click_err idx=$idx $it") }
        }

        /**
         * After a V2 toolbox init: the panel gets a chips row when it has none (home_chips on, fuse
         * intact), and the fuse check runs once the panel is laid out.
         */
        fun ensureV2ChipsRow(panel: View, cl: ClassLoader, key: String, mode: Int, label: String) {
            val group = panel as? ViewGroup ?: return
            val row = findNativeChipsRow(group)
            if (row != null) return applyChips(row)
            if (chipsFuseBlown || !Config.visible("home_chips")) return
            val ctx = group.context
            val schemes = schemes()
            val cells = LinearLayout(ctx).apply { tag = CHIPS_TAG; orientation = LinearLayout.HORIZONTAL }
            chipLabels(cl).forEachIndexed { i, text ->
                cells.addView(TextView(ctx).apply {
                    this.text = text
                    setPadding(24, 12, 24, 12)
                    setOnClickListener(ChipCellClickListener(schemes.getOrElse(i) { "" }, i))
                })
            }
            group.addView(cells)
            H.log("event=home_chips_show via=$label key=$key mode=$mode items=3")
            group.postDelayed(EnsureV2ChipsRowRunnable(group), 800L)
        }

        /** The schemes in the last payload, in order. */
        private fun schemes(): List<String> {
            val out = ArrayList<String>()
            fun walk(x: Any?) {
                when (x) {
                    is JSONObject -> { x.optString("scheme").takeIf { it.isNotEmpty() }?.let(out::add); x.keys().forEach { walk(x.opt(it)) } }
                    is JSONArray -> for (i in 0 until x.length()) walk(x.opt(i))
                }
            }
            runCatching { walk(JSONTokener(payload ?: return out).nextValue()) }
            return out
        }

        // ---- bottom tab bar ----

        /** The bottom bar's labels; the panel switches each tab but 首页 as tab_ + its label. */
        private val TAB_LABELS = setOf("首页", "探索", "长按说话", "打车", "我的")
        @Volatile private var tabBar: WeakReference<ViewGroup>? = null
        /** Tabs, and the bar, hidden here: only these are shown again. */
        private val TABS_HIDDEN: MutableSet<View> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

        /** The bottom tab bar in the home window, found by its labels; the tab switches apply to it. */
        fun bindTabs(decor: View) {
            tabBar = WeakReference(AmapSearchGrid.holderOf(decor, TAB_LABELS, 3) as? ViewGroup ?: return)
            applyTabs()
        }

        /** Hides each tab switched off, the rest sharing the width; with only 首页 left the whole bar goes. */
        fun applyTabs() {
            val bar = tabBar?.get() ?: return
            var left = 0
            for (label in TAB_LABELS) {
                val tab = (0 until bar.childCount).map(bar::getChildAt).firstOrNull { holds(it, label) } ?: continue
                val on = label == "首页" || Config.visible("tab_$label")
                if (on && label != "首页") left++
                show(tab, on)
                if (on) (tab.layoutParams as? LinearLayout.LayoutParams)?.let { it.width = 0; it.weight = 1f }
            }
            show(bar, left > 0)
            bar.requestLayout()
        }

        private fun show(v: View, on: Boolean) {
            if (!on && v.visibility != View.GONE) {
                TABS_HIDDEN.add(v)
                v.visibility = View.GONE
            } else if (on && TABS_HIDDEN.remove(v)) v.visibility = View.VISIBLE
        }

        private fun holds(v: View, label: String): Boolean = (v as? TextView)?.text?.toString()?.trim() == label ||
            v is ViewGroup && (0 until v.childCount).any { holds(v.getChildAt(it), label) }

        /** The chips row in [group]: the one this module added, else the lowest holder of two chip labels. */
        fun findNativeChipsRow(group: ViewGroup): View? =
            group.findViewWithTag(CHIPS_TAG) ?: AmapSearchGrid.holderOf(group, CHIP_LABELS, 2)
    }
}
