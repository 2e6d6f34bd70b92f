package org.welnenix.geoassist

/**
 * 首页工具宫格：首页卡片画布加载后，按 ui_tools_visible 与可见工具数重新显示或隐藏工具宫格。
 */
object AmapHomeTools {
    /**
     * Called with what the canvas load returned; the pass runs posted on the grid the last toolbox
     * decoration found, once the load has laid the home out again. Nothing is posted before a grid is known.
     */
    @JvmStatic
    fun schedule(loaded: Any?) {
        val g = AmapNativeHome.gridHolder() ?: return
        g.post(DecorateHomeRowRunnable(g))
    }
}
