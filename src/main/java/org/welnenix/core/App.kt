package org.welnenix.core

import android.app.Application
import android.content.Context
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import org.welnenix.geoassist.HostInfo

/**
 * 模块 App 侧：本进程的 Context 与 LSPosed 服务（写远程配置用）。
 *
 * In the module app the service is bound through the framework once, on first use. Inside a host
 * that packs the module ([attachEmbedded]) the host Application stands in for the module's.
 */
object App {

    @Volatile private var context: Context? = null
    @Volatile private var svc: XposedService? = null
    @Volatile private var bound = false
    @Volatile private var embedded = false

    @JvmStatic
    fun ctx(): Context? = context ?: runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
    }.getOrNull()?.also { context = it }

    @JvmStatic
    fun service(): XposedService? {
        if (!bound) bind()
        return svc
    }

    @Synchronized
    private fun bind() {
        if (bound) return
        bound = true
        try {
            XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
                override fun onServiceBind(service: XposedService) { svc = service }
                override fun onServiceDied(service: XposedService) { if (svc === service) svc = null }
            })
        } catch (_: Throwable) {
            bound = false
        }
    }

    /** Only a host that packs the module may attach it; elsewhere the gate stays closed. */
    @JvmStatic
    fun attachEmbedded(app: Application) {
        check(HostInfo.isEmbedded()) { "embedded service gate closed" }
        context = app
        embedded = true
    }

    @JvmStatic
    fun embedded(): Boolean = embedded
}
