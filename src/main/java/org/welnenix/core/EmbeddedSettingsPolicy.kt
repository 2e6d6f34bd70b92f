package org.welnenix.core

import android.content.Context
import io.github.libxposed.api.XposedInterface
import org.welnenix.geoassist.HostInfo

/** 内置版设置策略：哪些包是宿主，宿主是否以内置（集成设置）方式运行本模块。 */
object EmbeddedSettingsPolicy {

    @JvmStatic
    fun isHostPackage(pkg: String?): Boolean = pkg == Vendor.AMAP || pkg == Vendor.BAIDU || pkg == Vendor.TMAP

    /** The framework of [module] (or the one the entry recorded) packs the module into [host]. */
    @JvmStatic
    fun integrated(module: XposedInterface?, host: Context): Boolean {
        val embedded = module?.frameworkName?.contains("lspatch", ignoreCase = true) ?: HostInfo.isEmbedded()
        return embedded && isHostPackage(runCatching { host.packageName }.getOrNull())
    }
}
