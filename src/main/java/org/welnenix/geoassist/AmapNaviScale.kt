/*
 * Enlarges the navigation header card of the hooked app's car-navigation page by scaling it from
 * its top-left corner, up to a configured percent that still fits a landscape viewport. install
 * hooks the page's context-created callback to get the page's root view and DOM tree, and keeps
 * one Host per root in a weak map; the resume hook calls refresh, which requeues every Host. Each
 * Host merges requests into a single apply posted to the root view. apply finds the header,
 * computes a scale with fitScale, limits it so the header stays above footer views, and turns off
 * clipping up the parent chain. It records the header's original scale and pivot, which restore
 * puts back when the root detaches or apply fails.
 */
package org.welnenix.geoassist

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object AmapNaviScale {
    private const val HEADER_ID = "idTripNaviHeaderContainer"
    private val main by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Keyed weakly by root view, so an entry disappears once its root is garbage collected.
     */
    private val hosts = WeakHashMap<View, Host>()

    @JvmStatic
    fun install(cl: ClassLoader) {
        val page = H.cls(cl, "com.amap.bundle.drive.common.basepage.AjxRouteCarNaviBasePage") ?: return
        val context = H.cls(cl, "com.autonavi.minimap.ajx3.context.IAjxContext") ?: return
        val owner = H.cls(cl, "com.autonavi.minimap.ajx3.Ajx3Page") ?: return
        // Tries the names in order and keeps the first declared field whose type is a View; a
        // missing field throws and is skipped.
        val field = listOf("D", "j").firstNotNullOfOrNull {
            try {
                owner.getDeclaredField(it).takeIf { field -> View::class.java.isAssignableFrom(field.type) }
                    ?.apply { isAccessible = true }
            } catch (e: Exception) {
                null
            }
        }
        // Getters are searched only when no field matched; public lookup comes first, then the
        // declared method of the same name.
        val method = if (field != null) null else listOf("e", "getContentView").firstNotNullOfOrNull { name ->
            try {
                owner.getMethod(name).takeIf { method -> View::class.java.isAssignableFrom(method.returnType) }
                    ?.apply { isAccessible = true }
            } catch (e: Exception) {
                // Non-public getters are only reachable through the declared methods
                try {
                    owner.getDeclaredMethod(name).takeIf { method -> View::class.java.isAssignableFrom(method.returnType) }
                        ?.apply { isAccessible = true }
                } catch (e: Exception) {
                    null
                }
            }
        }
        // With no way to reach the root view, nothing is hooked.
        if (field == null && method == null) return

        H.hookSig(page, "onAjxContxtCreated", "amap_navi_scale_document", object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                // The page's own callback runs first so its root view exists before it is read.
                val result = chain.proceed()
                try {
                    val root = field?.get(chain.thisObject) as? View
                        ?: method?.invoke(chain.thisObject) as? View
                        ?: return result
                    // Argument 0 is the context whose DOM tree the Host queries; a null argument
                    // skips tracking.
                    track(root, chain.getArg(0) ?: return result)
                } catch (e: Exception) {
                    // Errors are logged and swallowed so the page callback still returns its
                    // normal result.
                    H.logv("event=navi_scale_error stage=attach type=${e.javaClass.simpleName}")
                }
                return result
            }
        }, context)
        H.hookSig(page, "resume", "amap_navi_scale_resume", object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val result = chain.proceed()
                // Layout may have changed while paused, so every tracked header is measured again.
                refresh()
                return result
            }
        })
    }

    @JvmStatic
    fun clampPercent(value: Int): Int = value.coerceIn(100, 200)

    @JvmStatic
    fun fitScale(percent: Int, viewportWidth: Int, viewportHeight: Int, left: Int, top: Int, width: Int, height: Int): Float {
        // Portrait viewports and empty or off-screen cards get no scaling.
        if (viewportWidth <= viewportHeight || viewportHeight <= 0 || width <= 0 || height <= 0 || left < 0 || top < 0) return 1f
        val requested = clampPercent(percent) / 100f
        // Subtracts left twice so the scaled card keeps the same margin on the right, e.g.
        // viewport 2000, left 100, width 600 gives 1800/600 = 3.0.
        val horizontal = (viewportWidth - left - left.coerceAtLeast(0)).toFloat() / width
        val vertical = (viewportHeight - top).toFloat() / height
        // With percent 150, horizontal 3.0 and vertical (1000-50)/400 = 2.375, the result is 1.5;
        // a ratio below 1 is raised to 1, so the card never shrinks.
        return minOf(requested, horizontal, vertical).coerceAtLeast(1f)
    }

    private fun track(root: View, context: Any) {
        // A root that already has a Host is only requeued, so listeners are not registered twice.
        hosts[root]?.let { host ->
            host.queue()
            return
        }
        // A missing getDomTree throws and is caught by the hook; a null tree means no Host is
        // created.
        val tree = context.javaClass.getMethod("getDomTree").invoke(context) ?: return
        Host(root, tree).also { host ->
            hosts[root] = host
            root.viewTreeObserver.addOnGlobalLayoutListener(host)
            root.addOnAttachStateChangeListener(host)
            H.logv("event=navi_scale_document supported=true")
            host.queue()
        }
    }

    @JvmStatic
    fun refresh() {
        if (hosts.isEmpty() || Looper.getMainLooper() == null) return
        // Runs on the main thread and iterates over a copy of the values.
        main.post { hosts.values.toList().forEach { it.queue() } }
    }

    private class Host(root: View, tree: Any) : ViewTreeObserver.OnGlobalLayoutListener, View.OnAttachStateChangeListener {
        private val root = WeakReference(root)
        private val tree = WeakReference(tree)
        /**
         * Resolved once; a missing method makes the constructor throw inside track, which the hook
         * catches.
         */
        private val lookup = tree.javaClass.getMethod("g", String::class.java, String::class.java)
        private var original: Original? = null
        private val clips = WeakHashMap<ViewGroup, Clip>()
        /**
         * True while an apply is posted, so many layout callbacks lead to one apply.
         */
        private var pending = false
        /**
         * Holds the last logged measurements so unchanged results are not logged again.
         */
        private var lastReport = ""

        private fun find(attribute: String, value: String): View? = tree.get()?.let { lookup.invoke(it, attribute, value) as? View }

        fun queue() {
            val view = root.get() ?: return
            if (pending) return
            pending = true
            view.post {
                // Cleared before apply runs so any later request posts a new pass.
                pending = false
                try {
                    apply()
                } catch (e: Exception) {
                    // On any failure the header and parent clipping return to their recorded
                    // state.
                    restore()
                    H.logv("event=navi_scale_error stage=apply type=${e.javaClass.simpleName}")
                }
            }
        }

        private fun apply() {
            val root = root.get() ?: return
            // Reuses the stored header while it is still attached; otherwise it undoes the old
            // transform and looks up the header by id, snapshotting it only if it has a size.
            val bar = original?.view?.get()?.takeIf { it.isAttachedToWindow } ?: run {
                restore()
                find("id", HEADER_ID)?.takeIf { it.width > 0 && it.height > 0 }?.also { original = Original(it) } ?: return
            }
            val barLocation = IntArray(2)
            val rootLocation = IntArray(2)
            bar.getLocationInWindow(barLocation)
            root.getLocationInWindow(rootLocation)
            val percent = Config.naviInfoPercent()
            var scale = fitScale(
                percent,
                root.width,
                root.height,
                barLocation[0] - rootLocation[0],
                barLocation[1] - rootLocation[1],
                bar.width,
                bar.height,
            )
            // While either cross view is shown, the header stays at its normal size.
            val cross = find("class", "trip-navi-header-cross")?.isShown == true ||
                find("class", "trip_navi_pro_header_endcross")?.isShown == true
            if (cross) scale = 1f
            if (scale > 1f) {
                val left = barLocation[0] - rootLocation[0]
                val top = barLocation[1] - rootLocation[1]
                // Limit the scale so the header does not grow over visible views below it
                val footer = listOf("carNaviFooterTipsWrap", "idCarNaviBottomNormalContainer", "idNaviEndPoiCrossView")
                for (id in footer) {
                    val view = find("id", id)?.takeIf { it.isShown && it.width > 0 && it.height > 0 } ?: continue
                    val loc = IntArray(2)
                    view.getLocationInWindow(loc)
                    val x = loc[0] - rootLocation[0]
                    val y = loc[1] - rootLocation[1]
                    // A footer counts only if it starts at or below the header's unscaled bottom
                    // and overlaps the scaled width; then top 50, height 200 and footer y 450
                    // limit the scale to 400/200 = 2.0.
                    if (y >= top + bar.height && x < left + bar.width * scale && x + view.width > left) {
                        scale = minOf(scale, ((y - top).toFloat() / bar.height).coerceAtLeast(1f))
                    }
                }
            }

            val target = original ?: return
            if (scale <= 1f) {
                restoreTransform()
            } else {
                var parent = bar.parent
                // Walks from the header's parent up to the root and saves each group's clip flags
                // only the first time, so restore returns the values from before any change.
                // Turning clipping off lets the enlarged card draw outside its parents.
                while (parent is ViewGroup) {
                    if (!clips.containsKey(parent)) clips[parent] = Clip(parent.clipChildren, parent.clipToPadding)
                    parent.clipChildren = false
                    parent.clipToPadding = false
                    if (parent == root) break
                    parent = parent.parent
                }
                // Scale multiplies the recorded original, so repeated passes do not compound.
                target.apply(scale)
            }
            val report = "$percent/$scale/${root.width}x${root.height}/${bar.width}x${bar.height}"
            if (lastReport != report) {
                lastReport = report
                H.logv("event=navi_scale requested=$percent effective=$scale viewport=${root.width}x${root.height} card=${bar.width}x${bar.height}")
            }
        }

        private fun restoreTransform() {
            original?.restore()
            // Iterates over a copy, then clears the map so later passes record the flags again.
            clips.toMap().forEach { (group, state) ->
                group.clipChildren = state.children
                group.clipToPadding = state.padding
            }
            clips.clear()
        }

        private fun restore() {
            restoreTransform()
            // Forgets the header so the next apply looks it up again.
            original = null
        }

        override fun onGlobalLayout() = queue()

        override fun onViewAttachedToWindow(v: View) {
            // Re-registers the host removed on detach; removing the listener first avoids adding
            // it twice.
            hosts[v] = this
            if (v.viewTreeObserver.isAlive) {
                v.viewTreeObserver.removeOnGlobalLayoutListener(this)
                v.viewTreeObserver.addOnGlobalLayoutListener(this)
            }
            queue()
        }

        override fun onViewDetachedFromWindow(v: View) {
            restore()
            if (v.viewTreeObserver.isAlive) v.viewTreeObserver.removeOnGlobalLayoutListener(this)
            hosts.remove(v)
        }
    }

    private class Clip(val children: Boolean, val padding: Boolean)

    private class Original(view: View) {
        val view = WeakReference(view)
        val x = view.scaleX
        val y = view.scaleY
        val pivotX = view.pivotX
        val pivotY = view.pivotY
        /**
         * Before API 28, isPivotSet cannot be checked, so the recorded pivot is always written
         * back.
         */
        val explicitPivot = Build.VERSION.SDK_INT < Build.VERSION_CODES.P || view.isPivotSet
        private var applied = false

        fun apply(scale: Float) {
            view.get()?.let {
                // A 0,0 pivot makes the card grow right and down, matching the room fitScale
                // measures.
                it.pivotX = 0f
                it.pivotY = 0f
                it.scaleX = x * scale
                it.scaleY = y * scale
                applied = true
            }
        }

        fun restore() {
            // Does nothing unless apply ran; the flag is cleared even if the view was collected.
            if (!applied) return
            view.get()?.let {
                it.scaleX = x
                it.scaleY = y
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !explicitPivot) {
                    it.resetPivot()
                } else {
                    it.pivotX = pivotX
                    it.pivotY = pivotY
                }
            }
            applied = false
        }
    }
}
