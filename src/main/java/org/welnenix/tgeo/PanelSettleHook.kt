/*
 * After a panel call, posts one reassert and fit of the last grid for the next animation frame.
 * This happens only when new grid data has arrived or the level differs from the last settled one.
 * A generation counter makes every earlier queued settle drop out, so only the latest one runs.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

class PanelSettleHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed()
        val grid = TmapTools.lastGrid ?: return result
        // A missing or non-Int argument maps to Int.MIN_VALUE, so repeated calls of that kind
        // count as the same level.
        val level = (chain.getArg(0) as? Int) ?: Int.MIN_VALUE
        // Nothing to settle: no new grid data and the level is unchanged.
        if (!TmapTools.settleDirty && level == TmapTools.lastStableLevel) return result
        TmapTools.settleDirty = false
        TmapTools.lastStableLevel = level
        val generation = ++TmapTools.settleGeneration
        grid.postOnAnimation {
            // Skips the settle when a newer one has been queued or the grid has left its window.
            if (generation != TmapTools.settleGeneration || !grid.isAttachedToWindow)
                return@postOnAnimation
            TmapTools.reassertGrid(0L)
            TmapPanelFit.request(grid)
        }
        return result
    }
}
