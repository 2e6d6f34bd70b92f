/*
 * Adapts the shared hook base for the Amap process; getObjectField adds nothing of its own and
 * forwards to the base's field lookup.
 */
package org.welnenix.geoassist

import android.util.Log
import org.welnenix.core.HookBase

/**
 * 高德侧的挂钩工具：调试日志随 debug_log 开关，每行日志另记入 [CaptureLog] 的环形缓冲。
 */
object H : HookBase("NKGeo") {

    override fun debugEnabled(): Boolean = Config.debugLog()

    override fun sink(priority: Int, tag: String, msg: String) = CaptureLog.note(priority, tag, msg)

    /** 详细日志：只在 debug_log 打开时输出。 */
    fun logv(msg: String) = log(Log.VERBOSE, "NKGeo", msg)

    fun getObjectField(obj: Any?, name: String): Any? = field(obj, name)
}
