package org.welnenix.geoassist

import android.view.ViewGroup

class DecorateHomeRowRunnable(private val gridHolder: ViewGroup) : Runnable {
    // A grid without a recorded count stays visible; only an explicit zero hides it.
    override fun run() = AmapNativeHome.applyToolGridVisibility(
        gridHolder,
        Config.visible("ui_tools_visible") && (AmapNativeHome.GRID_COUNTS[gridHolder] != 0)
    )
}
