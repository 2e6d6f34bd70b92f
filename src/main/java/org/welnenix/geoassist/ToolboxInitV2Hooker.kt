/*
 * Marks the thread as inside toolbox init while the V2 init runs, then calls ensureV2ChipsRow with
 * the view, arguments 1 and 2 and the tag "v2_init".
 */
package org.welnenix.geoassist

import android.view.View
import io.github.libxposed.api.XposedInterface

class ToolboxInitV2Hooker(private val cl: ClassLoader) : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        AmapNativeHome.IN_TOOLBOX_INIT.set(true)
        return try {
            chain.proceed()
        } finally {
            // Clearing the flag in finally keeps an exception from leaving it set, and
            // ensureV2ChipsRow runs only after success, outside the flag.
            AmapNativeHome.IN_TOOLBOX_INIT.remove()
        }.also { AmapNativeHome.ensureV2ChipsRow(chain.thisObject as View, cl, chain.getArg(1).toString(), chain.getArg(2) as Int, "v2_init") }
    }
}
