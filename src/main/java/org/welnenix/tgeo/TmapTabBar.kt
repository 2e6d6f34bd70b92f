/*
 * Hides chosen bottom-tab pages, and optionally the whole bottom bar, in the host app by hooking
 * three points: the page list passed to setTabPages, the views passed to setTabViews together with
 * their onClick, and the container's setInnerTabGroupView. Page names come from fields of the page
 * info or, for views, from getPage() or a table keyed by simple class name; an empty name always
 * means the item is kept. Every bar that passes through applyBarVisibility is held weakly in
 * BARS_SEEN so that refresh can apply the ui_bottom_bar switch again later. BAR_VISIBILITY keeps
 * each bar's visibility from before it was set to GONE, so that value can be restored. Access to
 * BARS_SEEN is synchronized on the list itself.
 */
package org.welnenix.tgeo

import android.util.Log
import android.view.View
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * 按页隐藏底部 Tab（Cfg.tabVisible），并按 ui_bottom_bar 开关隐藏整个底部条。
 *
 *  1. TabFrameInfo.setTabPages：在源头过滤被关掉的页。
 *  2. 底部条的 setTabViews：按"view 类名→页"过滤 TabView；onClick 对被关掉的页直接吞掉。
 *  3. GradientTabBarContainer.setInnerTabGroupView：包上底部条后按开关对齐其可见性。
 */
object TmapTabBar {

    private const val TFI = "com.tencent.map.ama.mainpage.frame.TabFrameInfo"

    private const val CONTAINER = "com.tencent.map.ama.mainpage.frame.tab.GradientTabBarContainer"
    /**
     * Both bar classes get identical hooks, and a class absent from this build is skipped.
     */
    private val BARS = arrayOf(
        "com.tencent.map.ama.mainpage.frame.tab.LiquidTabBarGroup",
        "com.tencent.map.ama.mainpage.frame.tab.TabPageGroup",
    )

    // view 类名 → 页。setTabViews 只给 View，靠类名定页。
    private val CLASS_HINTS = arrayOf(
        arrayOf("NewLiquidHomeTabView", "homePage"),
        arrayOf("HomeTabView", "homePage"),
        arrayOf("NewLiquidExploreTabView", "explorePage"),
        arrayOf("ExploreTabView", "explorePage"),
        arrayOf("NewLiquidPlanTabView", "planPage"),
        arrayOf("RouteTabView", "planPage"),
        arrayOf("NewLiquidMeTabView", "mePage"),
        arrayOf("MeTabView", "mePage"),
        arrayOf("NearByTabView", "nearbyPage"),
    )

    /**
     * This is the prefix for hook ids; the bar's simple class name is appended to it, so each bar
     * class gets distinct ids.
     */
    private const val TAG_ID = "tmap_tab"
    // 见过的底部条（弱引用），供 refresh 重新对齐。
    private val BARS_SEEN = ArrayList<WeakReference<View>>()
    // 条实例 → 我们隐藏前的原可见态。
    private val BAR_VISIBILITY = WeakHashMap<View, Int>()

    @JvmStatic
    fun install(cl: ClassLoader) {
        // Each installer returns on its own missing class, so the three do not depend on each
        // other.
        installSourceFilter(cl)
        installBarFilter(cl)
        installContainerHook(cl)
    }

    private fun installSourceFilter(cl: ClassLoader) {
        val tfi = H.cls(cl, TFI) ?: return
        H.hookSig(tfi, "setTabPages", "tmap_tab_source",
            object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val arg = chain.getArg(0)
                    // A non-list argument, including null, passes through untouched.
                    if (arg !is List<*>) return chain.proceed()
                    val selected = selectedPages(arg)
                    // 在源头把被关掉的页过滤出去。
                    val args = chain.args.toTypedArray()
                    args[0] = selected
                    return chain.proceed(args)
                }
            }, MutableList::class.java)
    }

    private fun installBarFilter(cl: ClassLoader) {
        for (bar in BARS) {
            // setTabViews：过滤 TabView 后照常执行，再对齐底部条可见性。
            val c = H.cls(cl, bar) ?: continue
            // Takes the text after the last dot, e.g. ...tab.LiquidTabBarGroup becomes
            // LiquidTabBarGroup, giving ids such as tmap_tab_views_LiquidTabBarGroup.
            val id = bar.substring(bar.lastIndexOf('.') + 1)
            H.hookSig(c, "setTabViews", "${TAG_ID}_views_$id",
                object : XposedInterface.Hooker {
                    override fun intercept(chain: XposedInterface.Chain): Any? {
                        val arg = chain.getArg(0)
                        // views stays null for a non-list argument, and then the original call
                        // runs with its own arguments.
                        val views = if (arg is List<*>) selectedViews(arg) else null
                        val result = if (views == null) {
                            chain.proceed()
                        } else {
                            val args = chain.args.toTypedArray()
                            args[0] = views
                            chain.proceed(args)
                        }
                        // This runs after proceed, whether or not the list was filtered, so the
                        // switch is applied to the bar as it stands once setTabViews has finished.
                        applyBarVisibility(chain.thisObject)
                        return result
                    }
                }, MutableList::class.java)
            // onClick：点到被关掉的页就吞掉。
            H.hookSig(
                c, "onClick", "${TAG_ID}_click_$id",
                object : XposedInterface.Hooker {
                    override fun intercept(chain: XposedInterface.Chain): Any? {
                        val v = chain.getArg(0)
                        // A click on a view whose page is hidden is dropped by returning null
                        // without proceeding; a view with no known page falls through, because
                        // hidden treats an empty name as visible.
                        if (v is View && hidden(pageOfView(v))) return null
                        return chain.proceed()
                    }
                }, View::class.java,
            )
        }
    }

    private fun installContainerHook(cl: ClassLoader) {
        // 缺失时跳过。
        val c = H.cls(cl, CONTAINER) ?: return
        // setInnerTabGroupView 执行完后，把底部条对齐回当前开关状态。
        H.hookAll(c, "setInnerTabGroupView", "${TAG_ID}_container",
            object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val r = chain.proceed()
                    // thisObject here is the container, so the container itself is remembered and
                    // toggled.
                    applyBarVisibility(chain.thisObject)
                    return r
                }
            })
    }

    /** 记住底部条；已挂到窗口时按开关对齐可见性。 */
    private fun applyBarVisibility(bar: Any?) {
        // Receivers that are not a View are ignored. Bars are remembered even while detached, so
        // refresh can toggle them later; the try swallows any error from the attachment check.
        if (bar !is View) return
        remember(bar)
        try { if (bar.isAttachedToWindow) setBarVisibility(bar) } catch (_: Throwable) {}
    }

    /**
     * 切单个底部条的 VISIBLE/GONE。
     * 关：记原态、置 GONE。开：仅还原我们记过的态，且只在它仍是 GONE 时还原。
     */
    private fun setBarVisibility(v: View) {
        // 底部条开关，默认开。
        val show = Cfg.visible("ui_bottom_bar", true)
        try {
            if (!show) {
                if (v.visibility == View.GONE) return  // 已 GONE 就不再记、不再设。
                // The state is recorded before hiding, and because the map has weak keys, the
                // entry goes away once the view is collected.
                BAR_VISIBILITY[v] = v.visibility
                v.visibility = View.GONE
            } else {
                // Example: a bar stored as VISIBLE, then switched on, loses its entry and goes
                // back to VISIBLE. A bar that was already GONE when hidden has no entry and stays
                // GONE. A bar made visible elsewhere in the meantime keeps its state, but its
                // entry is still dropped.
                val prev = BAR_VISIBILITY.remove(v) ?: return
                if (v.visibility != View.GONE) return
                v.visibility = prev
            }
            // This is reached only when visibility actually changed, because every path that
            // changes nothing returns before it.
            H.log(Log.INFO, "NKTGeo", "tmap_tab: ${v.javaClass.simpleName} " +
                "bar=$show -> ${if (show) "VISIBLE" else "GONE"}")
        } catch (t: Throwable) {
            H.log(Log.WARN, "NKTGeo", "tmap_tab: visibility failed $t")
        }
    }

    /** 从页信息列表的副本里删掉被关的页并返回。 */
    internal fun selectedPages(infos: List<*>): List<*> {
        // The copy leaves the caller's list untouched and is mutable even when the input list was
        // read-only.
        val l: MutableList<Any?> = ArrayList(infos)
        filterTabPageInfos(l)
        return l
    }

    internal fun selectedViews(views: List<*>): List<*> {
        // This uses the same copy-then-filter pattern as selectedPages, but applied to views.
        val l: MutableList<Any?> = ArrayList(views)
        filterTabViews(l)
        return l
    }

    /** 开关变化后，把已记住的底部条重新对齐；已回收的条移除。 */
    @JvmStatic
    fun refresh() {
        synchronized(BARS_SEEN) {
            // Walking the indices in reverse lets removeAt drop cleared references without
            // shifting entries not yet visited.
            for (i in BARS_SEEN.indices.reversed()) {
                val v = BARS_SEEN[i].get()
                if (v == null) { BARS_SEEN.removeAt(i); continue }
                // Unlike applyBarVisibility, this call does not check whether the bar is attached
                // to a window.
                setBarVisibility(v)  // 关→GONE、开→还原
            }
        }
    }

    private fun remember(v: View) {
        synchronized(BARS_SEEN) {
            // The identity check keeps one entry per view; cleared references stay in the list
            // until refresh removes them.
            for (i in BARS_SEEN.indices) if (BARS_SEEN[i].get() === v) return
            BARS_SEEN.add(WeakReference(v))
        }
    }

    /**
     * 按页名过滤页信息；读不出页名的保留，数量记到 tab_unknown。
     */
    private fun filterTabPageInfos(l: MutableList<Any?>) {
        var total = 0     // 总数
        var removed = 0   // 删掉的数
        var unknown = 0   // 读不出页名的数
        // Example: four infos, one with no readable name and one on a hidden page, give total 4,
        // removed 1 and unknown 1, and the list shrinks to three.
        try {
            val it = l.iterator()
            while (it.hasNext()) {
                val item = it.next()
                total++
                val name = pageOfInfo(item)
                if (name.isEmpty()) { unknown++; continue } // 识别不出默认显示
                if (!Cfg.tabVisible(name)) { it.remove(); removed++ }
            }
        } catch (t: Throwable) {
            H.log(Log.WARN, "NKTGeo", "tmap_tab: source filter failed $t")
        }
        // The counts are reported even after a failure, but they then cover only the items visited
        // before it, and the list stays partly filtered.
        Diag.note("tab_unknown", unknown.toString())
        Diag.count("tab_source", total, removed)
    }

    /**
     * 删掉属于被关页的 TabView；识别不出页的保留。
     */
    private fun filterTabViews(l: MutableList<Any?>) {
        var total = 0
        var removed = 0
        try {
            val it = l.iterator()
            while (it.hasNext()) {
                val v = it.next()
                total++
                val p = pageOfView(v)
                // Unlike the page-info filter, views that cannot be identified are only kept and
                // are not counted separately.
                if (p.isNotEmpty() && !Cfg.tabVisible(p)) { it.remove(); removed++ }
            }
        } catch (t: Throwable) {
            H.log(Log.WARN, "NKTGeo", "tmap_tab: view filter failed $t")
        }
        Diag.count("tab", total, removed)
    }

    /**
     * 页信息 → 页名：先查 page 字段里的 pageName/name/page，再查 tab 字段里的 pageName/tabPage/name。
     * 都取不到返回空串。
     */
    @JvmStatic
    fun pageOfInfo(info: Any?): String {
        if (info == null) return ""
        // Example: if page has pageName "" and name "homePage", the result is "homePage", because
        // empty strings are skipped; the tab field is consulted only when all three page names
        // fail.
        val page = H.field(info, "page")
        firstString(page, "pageName", "name", "page").let { if (it.isNotEmpty()) return it }
        val tab = H.field(info, "tab")
        firstString(tab, "pageName", "tabPage", "name").let { if (it.isNotEmpty()) return it }
        return ""
    }

    private fun firstString(owner: Any?, vararg names: String): String {
        if (owner == null) return ""
        for (name in names) {
            val value = H.field(owner, name)
            // Values that are not Strings, and empty strings, are passed over, so the first
            // non-empty String in the given order wins.
            if (value is String && value.isNotEmpty()) return value
        }
        return ""
    }

    /**
     * TabView → 页名：优先 getPage()，拿不到走类名映射；都未命中返回空串。
     */
    @JvmStatic
    fun pageOfView(view: Any?): String {
        if (view == null) return ""
        // The getPage result is used only if it is a non-empty String; anything else, including a
        // null call result, falls back to the class-name table.
        H.call(view, "getPage").let { if (it is String && it.isNotEmpty()) return it }
        val cls = view.javaClass.simpleName
        // The simple name must match exactly, so each class name needs its own row, e.g.
        // NewLiquidMeTabView maps to mePage through a separate row from MeTabView.
        for (h in CLASS_HINTS) if (h[0] == cls) return h[1]
        return ""
    }

    /** 页是否被关掉；空页名视为不隐藏。 */
    @JvmStatic
    fun hidden(page: String?): Boolean =
        if (page.isNullOrEmpty()) false else !Cfg.tabVisible(page)
}
