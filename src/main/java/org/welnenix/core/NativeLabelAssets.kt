package org.welnenix.core

/**
 * 原生地图标注（兴趣点图标与名称）的刷新入口，AmapPanel 每次写开关后调用。
 *
 * The hooked side has no native label layer to re-apply (nothing there reads map_poi, labels_on
 * or the POI mask), so a refresh has nothing to do; POI changes take effect when Amap restarts,
 * as the panel's notes say.
 */
object NativeLabelAssets {
    @JvmStatic
    fun refresh() {}
}
