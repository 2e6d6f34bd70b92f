package org.welnenix.geoassist

/**
 * 高德地图兴趣点分类开关：KEYS[i] 的标题为 TITLES[i]，关闭的分类在 hiddenMask 里占第 i 位。
 *
 * No Amap POI category and no native reader for one is known, so the list is empty and only the
 * map_poi master switch is offered.
 */
object AmapPoiSettings {
    @JvmField
    val KEYS: Array<String> = arrayOf()

    @JvmField
    val TITLES: Array<String> = arrayOf()

    /** 关闭（不显示）的分类位：第 i 位对应 KEYS[i]。 */
    @JvmStatic
    fun hiddenMask(): Int {
        var mask = 0
        for ((i, key) in KEYS.withIndex()) if (!Config.visible(key)) mask = mask or (1 shl i)
        return mask
    }
}
