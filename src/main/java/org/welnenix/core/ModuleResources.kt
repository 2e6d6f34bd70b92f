/*
 * Looks up drawables by name in the module's own resources. Inside another package these come from
 * PackageManager and are cached for the process.
 */
package org.welnenix.core

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import org.welnenix.geoassist.ModuleEntry

/** 读模块 APK 自带的资源：在宿主进程里 ctx.resources 是宿主的，需按模块包名另取一份。 */
object ModuleResources {
    @Volatile private var cached: Resources? = null

    private fun resources(ctx: Context): Resources? {
        if (ctx.packageName == ModuleEntry.PKG_SELF) return ctx.resources
        // The cache ignores which Context asked. A failed lookup stores nothing, so the next call
        // tries again.
        cached?.let { return it }
        return try {
            ctx.packageManager.getResourcesForApplication(ModuleEntry.PKG_SELF).also { cached = it }
        } catch (_: Throwable) { null }
    }

    /** 按名字取模块的 drawable；取不到为 null。 */
    @JvmStatic
    fun drawable(ctx: Context, name: String): Drawable? = try {
        val res = resources(ctx)
        // A missing name, or no Resources at all, gives id 0 and so null.
        val id = res?.getIdentifier(name, "drawable", ModuleEntry.PKG_SELF) ?: 0
        if (id != 0) res!!.getDrawable(id, null) else null
    } catch (_: Throwable) { null }
}
