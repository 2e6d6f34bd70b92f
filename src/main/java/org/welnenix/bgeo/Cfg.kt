package org.welnenix.bgeo

import android.content.SharedPreferences
import android.util.Log
import org.welnenix.core.App as CoreApp
import org.welnenix.core.HostPrefs

/**
 * 百度配置读取：一个配置组（[GROUP]）。
 *
 * Hooked side: the group through `H.module.getRemotePreferences` (read-only), or the host-local
 * store when the module is packed into the host. Module app side (no module handle): the group
 * through the XposedService. A change of any key reaches [BaiduMineCards.refresh].
 */
class Cfg private constructor() {
    companion object {
        const val GROUP = "nk_bgeo_prefs"
        const val K_DEBUG = "debug_log"

        const val BACKEND_NONE = 0
        const val BACKEND_LOCAL = 1
        const val BACKEND_REMOTE = 2

        private val LOCK = Any()
        @Volatile private var resolved: SharedPreferences? = null
        @Volatile private var backend = BACKEND_NONE

        /** Held here: SharedPreferences keep their listeners only weakly. */
        private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            BaiduMineCards.refresh(key)
        }

        @JvmStatic fun backend(): Int { prefs(); return backend }

        /** The resolved store; null until one is reachable, and then tried again on the next call. */
        @JvmStatic
        fun prefs(): SharedPreferences? {
            resolved?.let { return it }
            synchronized(LOCK) {
                resolved?.let { return it }
                val local = HostPrefs.embedded()
                val p = try {
                    if (local) HostPrefs.local(GROUP)
                    else H.module?.getRemotePreferences(GROUP) ?: CoreApp.service()?.getRemotePreferences(GROUP)
                } catch (t: Throwable) { null } ?: return null
                try { p.registerOnSharedPreferenceChangeListener(listener) } catch (t: Throwable) {}
                backend = if (local) BACKEND_LOCAL else BACKEND_REMOTE
                resolved = p
                return p
            }
        }

        @JvmStatic fun invalidate() {
            synchronized(LOCK) { resolved = null; backend = BACKEND_NONE }
        }

        @JvmStatic fun log(s: String) { H.log(Log.INFO, "NKBGeo", s) }

        /** A stored boolean; [def] when absent, not a boolean or unreadable. */
        @JvmStatic
        fun visible(key: String, def: Boolean): Boolean = try {
            val p = prefs()
            // Before the host Context exists the embedded store is read straight off disk.
            val v = if (p != null) p.all[key] else if (HostPrefs.embedded()) HostPrefs.readEarlyLocal(GROUP)[key] else null
            (v as? Boolean) ?: def
        } catch (t: Throwable) { def }

        /** Install-time gate of a `*_off` key: true (block) installs that tier's hooks. */
        @JvmStatic fun installGate(key: String): Boolean = visible(key, Spec.defaultVisible(key))

        /** 一键净化省电：七个后台项一次提交为 true（拦截）；返回写入数，失败为 0。 */
        @JvmStatic
        fun enableAllPower(): Int {
            val n = if (App.put { e -> for (k in Spec.POWER_KEYS) e.putBoolean(k, true) }) Spec.POWER_KEYS.size else 0
            log("event=cfg_power_all written=$n")
            return n
        }
    }
}
