/*
 * Hooks a map base view and its toolbar so that overlay views are set to GONE while the setting is
 * off and the base reports a home page. After showViews or setToolBarElementVisible runs,
 * applyBase looks up each overlay through the getter names, keeps weak references per base, and
 * hides or restores the views. The toolbar's setVisible hook swaps the requested visibility for
 * GONE. The shared hidden map keeps each view's prior visibility, and refresh replays the logic
 * for every base seen so far.
 */
package org.welnenix.tgeo

import android.view.View
import android.view.ViewGroup
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedInterface.Chain
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.welnenix.core.FloatingConfig
import org.welnenix.core.FloatingController

/** Hides the map overlay icons on the home page while ui_map_icons is off. */
object TmapMapIcons {
    private const val BASE = "com.tencent.map.api.view.MapBaseView"
    private const val TOOLBAR = "com.tencent.map.api.view.ToolBar"

    /**
     * Keep getToolBar first, because applyBase treats slot 0 as the toolbar that holds the
     * floating entry.
     */
    private val getters = arrayOf(
        "getToolBar", "getSceneSwitch", "getCompass", "getZoomView", "getLocateBtn",
        "getScreenshotView", "getShare", "getShareView", "getDayNightView", "getCopyrightView",
        "getScale", "getScaleView", "getRouteView")
    /**
     * One weak slot per getter for each base instance, so bases and views can still be collected
     * while cached.
     */
    private val bases = WeakHashMap<Any, Array<WeakReference<View>?>>()
    /**
     * A view is entered only once, so hiding it again never overwrites the visibility it first
     * had.
     */
    private val hidden = WeakHashMap<View, Int>()

    @JvmStatic fun install(cl: ClassLoader) {
        val after = object : XposedInterface.Hooker {
            override fun intercept(chain: Chain): Any? {
                val r = chain.proceed()
                chain.getThisObject()?.let { applyBase(it) }
                return r
            }
        }
        val base = cls(cl, BASE)
        hookAll(base, "showViews", "tmap_mapicons_show", after)
        hookAll(base, "setToolBarElementVisible", "tmap_mapicons_layout", after)
        hookSig(cls(cl, TOOLBAR), "setVisible", "tmap_mapicons_bar", object : XposedInterface.Hooker {
            override fun intercept(chain: Chain): Any? {
                if (Cfg.visible("ui_map_icons")) return chain.proceed()
                val view = chain.getArg(0) as? View ?: return chain.proceed()
                val visible = chain.getArg(1) as? Int ?: return chain.proceed()
                // If none of up to 16 ancestors is a base, the call passes through unchanged.
                val base = baseOf(chain.getThisObject() as? View) ?: return chain.proceed()
                if (keepToolBarForEntry(base, view)) return chain.proceed()
                if (call(base, "isHomePage") != true) return chain.proceed()
                hidden[view] = visible
                // Only the visibility argument is replaced, so the toolbar's own logic still runs,
                // but with GONE.
                return chain.proceed(arrayOf(view, View.GONE))
            }
        }, View::class.java, Int::class.javaPrimitiveType)
    }

    private fun baseOf(start: View?): View? {
        var v: View? = start
        var depth = 0
        // Each class chain is compared by name, since the base class is only known through the
        // app's class loader.
        while (v != null && depth++ < 16) {
            var c: Class<*>? = v.javaClass
            while (c != null) {
                if (c.name == BASE) return v
                c = c.superclass
            }
            v = v.parent as? View
        }
        return null
    }

    private fun keepToolBarForEntry(base: Any, target: View?): Boolean {
        // This returns true only for the toolbar in the embedded build while either setting turns
        // the floating ball off.
        if (Cfg.embedded() && (!Cfg.visible("float_enabled", true)
                || (FloatingConfig.isEmbedded() && !FloatingConfig.floatEnabled())) &&
            target != null && target === call(base, "getToolBar") as? View) return true
        return false
    }

    private fun applyBase(base: Any) {
        val slots = bases.getOrPut(base) { arrayOfNulls(getters.size) }
        for (i in getters.indices) {
            // Slots fill lazily and refill once their view is collected; a getter that yields no
            // View leaves the slot empty.
            if (slots[i]?.get() == null)
                (call(base, getters[i]) as? View)?.let { slots[i] = WeakReference(it) }
        }
        // The toolbar carries the panel's entry for while the ball is off (embedded build only).
        (slots[0]?.get() as? ViewGroup)?.let { FloatingController.entry(it) }
        val muteAll = !Cfg.visible("ui_map_icons") && call(base, "isHomePage") == true
        // If nothing is to be hidden and nothing waits for restore, the loop is skipped.
        if (!muteAll && hidden.isEmpty()) return
        for (ref in slots) {
            val v = ref?.get() ?: continue
            if (muteAll && !keepToolBarForEntry(base, v)) {
                if (v.visibility != View.GONE) {
                    if (v !in hidden) hidden[v] = v.visibility
                    v.visibility = View.GONE
                }
            } else restore(v)
        }
    }

    private fun restore(v: View) {
        // Views this object never hid are left alone, and a view the app made visible again keeps
        // its new state.
        val was = hidden.remove(v) ?: return
        if (v.visibility == View.GONE) v.visibility = was
    }

    @JvmStatic fun refresh() {
        // Restores every hidden view, including those hidden only by the toolbar hook and absent
        // from any slot.
        if (Cfg.visible("ui_map_icons")) for (v in hidden.keys.toList()) restore(v)
        bases.keys.toList().forEach { applyBase(it) }
    }
}
