package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

/**
 * Filters the list pushed into the MORE panel through
 * {@link TmapTools.filterData}.
 */
class MoreFilterHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val original = chain.getArg(0)
        val filtered = TmapTools.filterData(original)
        // Arguments are replaced only when filtering changed the list and returned non-null.
        val result = if (filtered != original && filtered != null)
            chain.proceed(arrayOf<Any?>(filtered)) else chain.proceed()
        // Tool grid off, or the "more" tool hidden: filter the synthetic
        // MORE entries as well.
        val grid = Cfg.visible("ui_tool_grid", true)
        if (!grid || !Cfg.toolVisible("more"))
            // The grid flag is passed through, so the grid-off case is told apart from the
            // hidden-tool case.
            TmapTools.filterSyntheticMore(chain.getThisObject(), grid)
        return result
    }
}
