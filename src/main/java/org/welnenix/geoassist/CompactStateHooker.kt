/*
 * After a panel state change runs in compact mode, shows or hides the splash toolbox panel
 * according to the target state's name. It also rebounds the root for the states listed below.
 */
package org.welnenix.geoassist

import android.view.View
import io.github.libxposed.api.XposedInterface

class CompactStateHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? = chain.proceed().also {
        val root = chain.thisObject as? View ?: return@also
        if (!AmapNativeHome.compact()) return@also
        val panel = H.getObjectField(root, "mSplashToolboxPanel")
        // Argument 2 is the target state, matched by its toString name.
        val to = chain.getArg(2).toString()
        if (Config.debugLog()) H.log("amap_compact_state from=${chain.getArg(1)} to=$to")
        (panel as? View)?.visibility = if (to == "COLLAPSED" || to == "HIDDEN" || to == "HIDDEN_EMPTY") View.INVISIBLE else View.VISIBLE
        // COLLAPSED both hides the panel, with INVISIBLE keeping its layout space, and triggers a
        // rebound.
        if (to == "EXPANDED" || to == "ANCHORED" || to == "COLLAPSED") AmapNativeHome.rebound(root)
    }
}
