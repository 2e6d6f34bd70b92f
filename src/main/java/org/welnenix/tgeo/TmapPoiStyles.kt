package org.welnenix.tgeo

/**
 * 主页业务标注的分类：Spec 在「地图图层」里逐项列出「显示」+ TITLES[i] + 「 POI」，键为 KEYS[i]。
 *
 * No category, key or engine style is known for these, so both lists are empty.
 * TITLES[i] belongs to KEYS[i].
 */
object TmapPoiStyles {
    @JvmField val KEYS: Array<String> = emptyArray()
    @JvmField val TITLES: Array<String> = emptyArray()
}
