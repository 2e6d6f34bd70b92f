package org.welnenix.tgeo

import android.content.Context
import android.content.Intent
import android.util.Log
import org.welnenix.core.HostPrefs

/**
 * 宿主侧上报：以广播把阶段与摘要发给模块 App 的 [ReportReceiver]，附带 [Cfg.token]。
 */
object Report {
    @Volatile private var host: Context? = null

    /** Keeps the host Context for sends without one, and hands it to [HostPrefs]. */
    @JvmStatic
    fun attach(ctx: Context) {
        host = ctx
        HostPrefs.remember(ctx)
    }

    /** [urgent] asks for foreground delivery (the injection event). */
    @JvmStatic
    fun send(ctx: Context?, stage: String, detail: String, urgent: Boolean) {
        val c = ctx ?: host ?: return
        try {
            val i = Intent(ReportReceiver.ACTION).setPackage(MainHook.PKG_SELF)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .putExtra("token", Cfg.token())
                .putExtra("stage", stage)
                .putExtra("detail", detail)
                .putExtra("ts", System.currentTimeMillis())
            if (urgent) i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            c.sendBroadcast(i)
        } catch (t: Throwable) {
            H.log(Log.WARN, MainHook.TAG, "report $stage failed: $t")
        }
    }
}
