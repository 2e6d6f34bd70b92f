package org.welnenix.bgeo

import android.content.SharedPreferences
import org.welnenix.core.App as CoreApp
import org.welnenix.core.HostPrefs

/** 百度设置的 App 侧读写：写入经 XposedService 的配置组，内置版写宿主本地配置。 */
object App {

    @JvmStatic fun read(key: String, def: Boolean): Boolean = Cfg.visible(key, def)

    @JvmStatic fun write(key: String, value: Boolean): Boolean = put { it.putBoolean(key, value) }

    /** One commit to the writable store; false when there is none or the commit fails. */
    internal fun put(edit: (SharedPreferences.Editor) -> Unit): Boolean {
        return try {
            val p = if (HostPrefs.embedded()) HostPrefs.local(Cfg.GROUP)
            else CoreApp.service()?.getRemotePreferences(Cfg.GROUP)
            p != null && p.edit().also(edit).commit()
        } catch (t: Throwable) { false }
    }
}
