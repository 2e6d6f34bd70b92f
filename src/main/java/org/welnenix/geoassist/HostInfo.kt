package org.welnenix.geoassist

/**
 * 宿主运行形态：模块是否内置于宿主（LSPatch 一类的集成版）。
 *
 * The entry records the framework's name when the module is loaded; every host's code asks here,
 * so this must not call back into HostPrefs, FloatingConfig or CfgStore.
 */
object HostInfo {

    @Volatile var framework: String? = null

    @JvmStatic
    fun isEmbedded(): Boolean = framework?.contains("lspatch", ignoreCase = true) == true
}
