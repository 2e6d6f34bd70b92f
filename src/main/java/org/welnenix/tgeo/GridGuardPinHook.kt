package org.welnenix.tgeo

import android.view.View

import io.github.libxposed.api.XposedInterface

/**
 * {@code grid.a(float)} while the grid is forced:
 *
 * • panel below mid → release the ratio pin and let the call run.
 * • panel at mid or above → pin the expanded height ([TmapTools.pinExpanded])
 *   and swallow the call.
 * • pin not possible → let the call run.
 */
class GridGuardPinHook : XposedInterface.Hooker {
    private var seen = 0

    override fun intercept(chain: XposedInterface.Chain): Any? {
        val a0 = chain.getArg(0)
        // Diagnostic (budgeted): the argument and the state that picks
        // the branch below.
        if (seen < 16 && Cfg.debug()) {
            seen++
            Cfg.log("TPE diag grid.a(" + a0 + ") forced=" + TmapTools.gridForced +
                " ratioPinned=" + TmapTools.ratioPinned +
                " atMid=" + TmapTools.panelAtMidOrHigher())
        }
        // With the guard off or a non-float argument, nothing is pinned.
        if (!TmapTools.gridForced || a0 !is Float) return chain.proceed()
        if (!TmapTools.panelAtMidOrHigher()) {
            // Below mid the pin is released, so the next pin at mid starts from the unpinned
            // state.
            TmapTools.ratioPinned = false
            return chain.proceed()
        }
        val grid = chain.getThisObject() as? View
        // pinExpanded receives the previous pin state. A false result or a non-View receiver lets
        // the call run and leaves ratioPinned unchanged.
        if (grid != null && TmapTools.pinExpanded(grid, TmapTools.ratioPinned)) {
            TmapTools.ratioPinned = true
            Diag.hit("tools_grid_pin")
            return null
        }
        return chain.proceed()
    }
}
