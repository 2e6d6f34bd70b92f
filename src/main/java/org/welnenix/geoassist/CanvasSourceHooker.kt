/*
 * Captures the hooked view, the load method and its first two arguments into
 * AmapNativeHome.canvasSource, holding the view and arguments only through weak references, and
 * stores a fresh feed signature next to it. It then either skips the original call in compact mode
 * or runs it and passes the result to AmapHomeTools.schedule.
 */
package org.welnenix.geoassist

import android.view.View
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.lang.reflect.Method

class CanvasSourceHooker(private val load: Method) : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val self = chain.thisObject as? View
        val box = chain.getArg(0)
        val kit = chain.getArg(1)
        if (self != null && box != null && kit != null) {
            AmapNativeHome.canvasSource = AmapNativeHome.Companion.CanvasSource(
                WeakReference(self),
                load,
                WeakReference(box),
                WeakReference(kit),
                load.parameterTypes.size == 3 && chain.getArg(2) as? Boolean == true
            )
            AmapNativeHome.canvasSignature = AmapNativeHome.feedSignature()
        }
        // In compact mode the original never runs and null comes back, so nothing is scheduled.
        if (AmapNativeHome.compact()) return null
        return chain.proceed().also { AmapHomeTools.schedule(it) }
    }
}
