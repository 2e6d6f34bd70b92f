/*
 * Adjusts the height the hooked method computes for the native grid. When expansion is on and the
 * Int result and the grid's h.l list are both readable, the result is replaced by
 * TmapPanelContent.expandedGridHeight, which takes the original height, the item count and the
 * screen density; otherwise the original is returned.
 */
package org.welnenix.tgeo

import android.view.View

import io.github.libxposed.api.XposedInterface

class NativeGridHeightHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val original = chain.proceed()
        val grid = chain.getThisObject() as? View ?: return original
        if (original !is Int || !TmapTools.expandOn()) return original
        val list = H.field(H.field(grid, "h"), "l") as? List<*>
            ?: return original
        return TmapPanelContent.expandedGridHeight(
            original,
            list.size,
            grid.resources.displayMetrics.density)
    }
}
