/*
 * Runs the hooked call, then forwards its first argument to TmapTools.onPanelWillChange. A failure
 * is noted by exception class under tools_grid_settle and never replaces the result.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

class PanelWillChangeHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed()
        try {
            TmapTools.onPanelWillChange(chain.getArg(0))
        } catch (t: Throwable) {
            Diag.note("tools_grid_settle", "failed_" + t.javaClass.simpleName)
        }
        return result
    }
}
