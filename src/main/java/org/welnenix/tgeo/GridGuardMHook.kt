/*
 * Suppresses the hooked call while TmapTools.gridForced is set, counting each skip and returning
 * null; otherwise the call runs. In debug mode the first three calls are logged with a stack.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

/** {@code grid.m()} — swallowed while the grid is forced. */
class GridGuardMHook : XposedInterface.Hooker {
    /**
     * The log budget is counted per hook instance, not globally.
     */
    private var seen = 0

    override fun intercept(chain: XposedInterface.Chain): Any? {
        if (seen < 3 && Cfg.debug()) {
            seen++
            Cfg.log("TPE diag grid.m() forced=" + TmapTools.gridForced + TmapTools.stack())
        }
        if (TmapTools.gridForced) {
            Diag.hit("tools_grid_guard_m")
            return null
        }
        return chain.proceed()
    }
}
