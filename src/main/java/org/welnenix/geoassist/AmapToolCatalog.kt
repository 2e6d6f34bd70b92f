package org.welnenix.geoassist

/**
 * 高德首页工具目录：每行 [工具 id, 标题, 分类]，配置键为「tool_」+ 标题。
 *
 * One tool id is fixed, 86「更多工具」(kept last by AmapToolOrder). The host's other tool ids
 * are seen only at run time, in the order the hooked side stores under
 * ui_tools_order; the tool order editor shows those ids as they come.
 */
object AmapToolCatalog {
    @JvmField
    val GROUPS: Array<String> = arrayOf("常用工具")

    @JvmField
    val ENTRIES: Array<Array<String>> = arrayOf(arrayOf("86", "更多工具", "常用工具"))

    /** 工具 id 的配置键；目录里没有的 id 为 null。 */
    @JvmStatic
    fun key(id: String): String? = ENTRIES.firstOrNull { it[0] == id }?.let { "tool_" + it[1] }

}
