/*
 * Binds the shared hook base to the Tencent-side settings and diagnostics: debug logging follows
 * Cfg.debug, hits go to Diag, and done flushes Diag after the base's own step. The top-level
 * functions below forward their arguments unchanged to H.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface
import org.welnenix.core.HookBase

/**
 * 腾讯地图侧的挂钩工具：调试日志随 debug_log 开关，挂钩命中记入 [Diag]，安装结束时把诊断发出。
 */
object H : HookBase(MainHook.TAG) {

    override fun debugEnabled(): Boolean = Cfg.debug()

    override fun hit(tag: String) = Diag.hit(tag)

    override fun done(pkg: String) {
        super.done(pkg)
        Diag.flush()
    }
}

// TmapMine and TmapMapIcons call these without the H. prefix.

internal fun cls(cl: ClassLoader?, name: String): Class<*>? = H.cls(cl, name)

internal fun hookSig(c: Class<*>?, name: String, tag: String, h: XposedInterface.Hooker, vararg params: Class<*>?): Boolean =
    H.hookSig(c, name, tag, h, *params)

internal fun hookAll(c: Class<*>?, name: String, tag: String, h: XposedInterface.Hooker): Int = H.hookAll(c, name, tag, h)

internal fun call(obj: Any?, name: String): Any? = H.call(obj, name)

internal fun log(priority: Int, tag: String, msg: String) = H.log(priority, tag, msg)
