/*
 * Wraps V3 toolbox init, setting the thread-local init flag and init Context for its duration and
 * then restoring the earlier values. After a successful run, if no factory method is known, it
 * records the panel and its first child as a Built snapshot. It then stores a signature and
 * decorates the home row.
 */
package org.welnenix.geoassist

import android.content.Context
import android.view.ViewGroup
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import org.json.JSONObject

class ToolboxInitV3Hooker(private val cl: ClassLoader) : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        // Saving the earlier values lets a nested init on the same thread put back the outer state
        // instead of clearing it.
        val prevInit = AmapNativeHome.IN_TOOLBOX_INIT.get()
        val prevCtx = AmapNativeHome.V3_INIT_CTX.get()
        val initCtx = chain.getArg(0) as? Context
        AmapNativeHome.IN_TOOLBOX_INIT.set(true)
        // A null Context leaves any outer context in place.
        initCtx?.let(AmapNativeHome.V3_INIT_CTX::set)
        return try {
            chain.proceed()
        } finally {
            // Restores the saved value, or removes the entry when none was set before.
            prevInit?.let(AmapNativeHome.IN_TOOLBOX_INIT::set) ?: AmapNativeHome.IN_TOOLBOX_INIT.remove()
            prevCtx?.let(AmapNativeHome.V3_INIT_CTX::set) ?: AmapNativeHome.V3_INIT_CTX.remove()
        }.also {
            // Skipped when a factory method exists, the first argument was not a Context, or the
            // receiver is not a ViewGroup.
            if (AmapNativeHome.factoryMethod == null && initCtx != null) (chain.thisObject as? ViewGroup)?.let { g ->
                AmapNativeHome.panelRef = WeakReference(g)
                (if (g.childCount > 0) g.getChildAt(0) as? ViewGroup else null)?.let { box ->
                    AmapNativeHome.built = AmapNativeHome.Companion.Built(box, initCtx, chain.getArg(1)?.toString().orEmpty(), chain.getArg(2) as? Int ?: 0, JSONObject(), null)
                    AmapNativeHome.builtSignature = AmapNativeHome.signature()
                    AmapNativeHome.decorateHomeRow(box, cl, initCtx)
                }
            }
        }
    }
}
