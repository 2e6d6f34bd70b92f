package org.welnenix.tgeo

/**
 * 主页业务标注的分类：Spec 在「地图图层」里逐项列出「显示」+ TITLES[i] + 「 POI」，键为 KEYS[i]。
 *
 * The first commit names no category, key or engine style for these, so both lists stay empty
 * until one is known. TITLES[i] belongs to KEYS[i].
 */
object TmapPoiStyles {
    @JvmField val KEYS: Array<String> = emptyArray()
    @JvmField val TITLES: Array<String> = emptyArray()
}
