package org.welnenix.tgeo

/**
 * 主页底图标注：ui_map_annotations 总开关、[TmapPoiStyles] 各类与 ui_poi_* 各项。
 *
 * These are drawn by the map engine, and no part of it (class, method, field or view) is known to
 * find them by, so nothing is hooked; install notes that for the report.
 */
object TmapPoi {
    @JvmStatic
    fun install(cl: ClassLoader) {
        Diag.note("map_poi_hook", "no_engine_anchor")
    }

    /** Nothing is applied, so there is nothing to re-apply. */
    @JvmStatic
    fun refresh() {
    }
}
