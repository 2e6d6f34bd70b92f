/*
 * Builds a one-line log summary of the cruise settings, with 12 and 8 as defaults for unset
 * values.
 */
package org.welnenix.geoassist

/** 自动巡航的诊断摘要（抓包采样时写入）：当前巡航相关设置。 */
object AmapCruise {
    @JvmStatic
    fun diag(): String = "cruise official=${Config.cruiseOfficial()} force_off=${Config.cruiseForceOff()} " +
        "min_kmh=${Config.getInt("cruise_min_kmh", 12)} drive_sec=${Config.getInt("cruise_drive_sec", 8)}"
}
