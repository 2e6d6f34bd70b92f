package org.welnenix.tgeo

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import io.github.libxposed.service.XposedService
import java.util.UUID
import org.welnenix.core.App as CoreApp

/**
 * 设置的 App 侧：经 LSPosed 服务读写 [Cfg.GROUP]（内置版走宿主本地的 [Cfg]），并生成上报口令。
 *
 * The token is written under `app_token`, the key the hooked side sends back through
 * [Cfg.token] and [ReportReceiver] checks against [token].
 */
object App {
    private const val K_TOKEN = "app_token"

    @Volatile private var app: Context? = null

    /** The Application recorded by [ensureBound], else this process's own. */
    @JvmStatic
    fun app(): Context? = app ?: CoreApp.ctx()

    @JvmStatic
    fun svc(): XposedService? = try { CoreApp.service() } catch (_: Throwable) { null }

    @JvmStatic
    fun ensureBound() = ensureBound(null)

    /** Records [ctx] (the host Application, from MainHook), binds the service and creates the report token if none is stored. */
    @JvmStatic
    fun ensureBound(ctx: Context?) {
        if (ctx != null) app = ctx
        val p = store() ?: return
        try {
            if (p.getString(K_TOKEN, null).isNullOrEmpty())
                p.edit().putString(K_TOKEN, UUID.randomUUID().toString()).commit()
        } catch (_: Throwable) {
        }
    }

    @JvmStatic
    fun read(key: String, def: Boolean): Boolean {
        val p = remote() ?: return Cfg.visible(key, def)
        return (runCatching { p.all[key] }.getOrNull() as? Boolean) ?: def
    }

    @JvmStatic
    fun write(key: String, value: Boolean): Boolean {
        val p = remote() ?: return Cfg.write(key, value)
        return try { p.edit().putBoolean(key, value).commit() } catch (_: Throwable) { false }
    }

    @JvmStatic
    fun token(): String? = try { store()?.getString(K_TOKEN, null) } catch (_: Throwable) { null }

    /** A report was stored by [ReportReceiver]. */
    @JvmStatic
    fun notifyReport() {
        Log.i("NKTGeoApp", "event=report_stored")
    }

    /** The service's store; null when embedded, where the host-local [Cfg] store is the record. */
    internal fun remote(): SharedPreferences? =
        if (Cfg.embedded()) null else try { svc()?.getRemotePreferences(Cfg.GROUP) } catch (_: Throwable) { null }

    private fun store(): SharedPreferences? = if (Cfg.embedded()) Cfg.prefs() else remote()
}
