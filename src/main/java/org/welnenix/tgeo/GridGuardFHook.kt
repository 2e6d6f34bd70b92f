package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

/**
 * {@code grid.f(float)} — while the grid is forced, every argument that
 * is not a float of at least 1f is replaced with 1f.
 */
class GridGuardFHook : XposedInterface.Hooker {
    /**
     * Counts logged calls, so each hook instance logs at most four times.
     */
    private var seen = 0

    override fun intercept(chain: XposedInterface.Chain): Any? {
        val a0 = chain.getArg(0)
        // Diagnostic (budgeted): what TMAP is telling the grid, and
        // whether the guard is armed.
        if (seen < 4 && Cfg.debug()) {
            seen++
            Cfg.log("TPE diag grid.f(" + a0 + ") forced=" + TmapTools.gridForced
                + TmapTools.stack())
        }
        // With the guard off, the original argument always passes through.
        if (!TmapTools.gridForced) return chain.proceed()
        val f = a0 as? Float
        // A null argument, a non-float argument or NaN falls through to the 1f replacement,
        // because NaN >= 1f is false.
        if (f != null && f >= 1f) return chain.proceed()
        Diag.hit("tools_grid_guard_f")
        return chain.proceed(arrayOf<Any?>(1f))
    }
}
