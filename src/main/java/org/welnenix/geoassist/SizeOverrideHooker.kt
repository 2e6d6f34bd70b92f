/*
 * In compact mode, rewrites the single argument for views that have a recorded size entry,
 * subtracting size[3] and the status bar from the view height.
 */
package org.welnenix.geoassist

import android.view.View
import io.github.libxposed.api.XposedInterface

class SizeOverrideHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val view = chain.thisObject as? View
        if (!AmapNativeHome.compact() || view == null) return chain.proceed()
        val size = AmapNativeHome.sizes[view] ?: return chain.proceed()
        // A view with no height yet keeps the original argument.
        if (view.height <= 0) return chain.proceed()
        // For example, height 2000, size[3] 600 and status bar 80 give 1320, and negative results
        // clamp to 0.
        return chain.proceed(arrayOf<Any>(kotlin.math.max(0, view.height - size[3] - AmapNativeHome.statusBar(view))))
    }
}
