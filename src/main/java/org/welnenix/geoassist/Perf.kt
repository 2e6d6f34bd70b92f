/*
 * Until ModuleEntry's Amap setup resets it, START holds the object's first-load time.
 */
package org.welnenix.geoassist

import android.os.SystemClock

/** 启动计时的零点（uptime 毫秒）：入口在模块加载时设好，启动探针的各段都相对它计。 */
object Perf {
    @JvmField @Volatile var START: Long = SystemClock.uptimeMillis()
}
