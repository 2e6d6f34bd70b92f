package org.welnenix.geoassist

import android.content.Context
import io.github.libxposed.service.XposedService

/** 高德设置面板所用的模块 App 侧：与 core.App 同一份 Context 与 LSPosed 服务。 */
object App {
    @JvmStatic
    fun svc(): XposedService? = org.welnenix.core.App.service()

    @JvmStatic
    fun ctx(): Context? = org.welnenix.core.App.ctx()
}
