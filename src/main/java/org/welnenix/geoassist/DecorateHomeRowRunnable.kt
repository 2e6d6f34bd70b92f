package org.welnenix.geoassist

import android.view.ViewGroup

/**
 * The holder is typed Any but must be a ViewGroup, or run throws ClassCastException.
 */
class DecorateHomeRowRunnable(private val gridHolder: Any) : Runnable {
    // A grid without a recorded count stays visible; only an explicit zero hides it.
    override fun run() = AmapNativeHome.applyToolGridVisibility(
        gridHolder as ViewGroup,
        Config.visible("ui_tools_visible") && (AmapNativeHome.GRID_COUNTS[gridHolder] != 0)
    )
}
