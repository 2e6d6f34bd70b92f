/*
 * Rewrites the single float argument of the hooked call to the value TmapTools.compactProgress
 * derives from it, the expand switch and the home feed's visibility.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

class CompactProgressHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        // A first argument that is not a Float lets the call run untouched.
        val raw = chain.getArg(0) as? Float
            ?: return chain.proceed()
        val target = TmapTools.compactProgress(
            raw, TmapTools.expandOn(), Cfg.visible("ui_home_feed")
        )
        // The original arguments are kept when the derived value equals the raw one.
        return if (target == raw) chain.proceed()
               else chain.proceed(arrayOf<Any?>(target))
    }
}
