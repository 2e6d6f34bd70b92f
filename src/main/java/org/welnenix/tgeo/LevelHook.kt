/*
 * A Hooker built with a fixed sheet level. After the original call returns, it stores that level
 * and clears the ratio pin. A failure is noted under tools_grid_level, and the call's result is
 * still returned.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

/**
 * Records the sheet level and releases the ratio pin.
 */
class LevelHook(private val level: Int) : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed()
        try {
            TmapTools.panelLevel = level
            // With the pin cleared, the next pin attempt in GridGuardPinHook passes false to
            // pinExpanded.
            TmapTools.ratioPinned = false
            if (Cfg.debug()) {
                Cfg.log("TPE level hook level=" + level +
                    " gridForced=" + TmapTools.gridForced)
            }
        } catch (t: Throwable) {
            Diag.note("tools_grid_level", "failed_" + t.javaClass.simpleName)
        }
        return result
    }
}
