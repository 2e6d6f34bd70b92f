/*
 * Reads the module's settings through a merged snapshot of CfgStore, cached for two seconds. The
 * first snapshot that sees each store registers one change listener on it. Any change to a store,
 * or a put made here, goes through invalidate(key), which drops the cache and tells ModuleEntry.
 * Boolean keys that are not stored fall back to the panel default: shown, unless the key is in
 * DEFAULT_OFF. installGate and getInt read past the cache. prefs, backend and edit choose the
 * store in force: local when there is no remote store or the build is embedded, remote otherwise.
 */
package org.welnenix.geoassist

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.util.Collections
import java.util.WeakHashMap
import org.welnenix.core.HostPrefs

/**
 * 高德设置的读取口：值来自 [CfgStore] 两个存储的合并视图，缓存 2 秒；存储里的改动（本进程写入或
 * 模块 App 经远程配置写入）经监听立即作废缓存。
 *
 * Defaults follow the panel: "打开 = 显示保留" for display keys, "*_off" stored true = blocked.
 * [DEFAULT_OFF] holds the keys whose panel notes say they start off although they read through
 * [visible].
 */
object Config {
    /**
     * Codes returned by backend(): no store, host-local store, or remote configuration.
     */
    const val BACKEND_NONE = 0
    const val BACKEND_LOCAL = 1
    const val BACKEND_REMOTE = 2

    /**
     * A snapshot taken at uptime 1000 is served until 2999; at 3000 the stores are read again.
     */
    private const val TTL_MS = 2000L

    /** 面板注明默认关闭（或默认放行）的键。 */
    private val DEFAULT_OFF = setOf(
        "amap_fps_on", "voice_classic", "tool_color_icon", "ui_tools_allowlist", "debug_log",
        "push_hard_off", "push_kill_off", "cruise_force_off",
    )

    @Volatile private var cache: Map<String, Any?>? = null
    @Volatile private var cacheAt = 0L

    /**
     * Weak keys let a collected store drop out of the set; for a live store, add returns false
     * after the first time, so the listener is registered only once per store instance.
     */
    private val watched: MutableSet<SharedPreferences> = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<SharedPreferences, Boolean>()))
    /**
     * The listener is held in this object's field, so it stays reachable for as long as any store
     * uses it.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        invalidate(key)
    }

    /**
     * For example, "search_grid" with nothing stored reads as shown, while "debug_log" and
     * "cruise_force_off" read as off.
     */
    private fun defaultVisible(key: String): Boolean = key !in DEFAULT_OFF

    /** 合并后的全部设置（缓存）。 */
    @JvmStatic
    fun snapshot(): Map<String, *> {
        val now = SystemClock.uptimeMillis()
        cache?.let { if (now - cacheAt < TTL_MS) return it }
        // A failed read caches an empty map for the full TTL, so during that time every key reads
        // as its default.
        val m = try { CfgStore.readAll() } catch (_: Throwable) { emptyMap() }
        for (p in listOfNotNull(CfgStore.local(), CfgStore.remote())) {
            if (watched.add(p)) try { p.registerOnSharedPreferenceChangeListener(listener) } catch (_: Throwable) {}
        }
        cache = m
        cacheAt = now
        return m
    }

    /** 存的布尔值，未存时取面板默认。 */
    @JvmStatic
    fun visible(key: String): Boolean = readVisible(snapshot(), key)

    /** 同 [visible]，但读给定的值表（不经缓存）。 */
    @JvmStatic
    fun readVisible(values: Map<String, *>, key: String): Boolean = (values[key] as? Boolean) ?: defaultVisible(key)

    /** 只在明确存为 true 时成立（面板 default=true 的选择项）。 */
    @JvmStatic
    fun selected(key: String): Boolean = snapshot()[key] == true

    /** 安装时的开关：现读两个存储（宿主 Context 未就绪时用早期快照），不经缓存。 */
    @JvmStatic
    fun installGate(key: String): Boolean = try { readVisible(CfgStore.readAll(), key) } catch (_: Throwable) { defaultVisible(key) }

    /** 现读，不经缓存：面板写入后立即回读要看到新值。 */
    @JvmStatic
    fun getInt(key: String, fallback: Int): Int = CfgStore.readInt(key, fallback)

    @JvmStatic
    fun getString(key: String, fallback: String?): String? = (snapshot()[key] as? String) ?: fallback

    @JvmStatic fun debugLog(): Boolean = selected("debug_log")
    @JvmStatic fun cruiseOfficial(): Boolean = visible("cruise_official")
    /**
     * Because cruise_force_off is in DEFAULT_OFF, this is true only when the key is stored as
     * true.
     */
    @JvmStatic fun cruiseForceOff(): Boolean = visible("cruise_force_off")
    /** Read through the cache: the navigation page asks on each of its layouts. */
    @JvmStatic fun naviInfoPercent(): Int = ((snapshot()["navi_info_percent"] as? Int) ?: 100).coerceIn(100, 200)

    @JvmStatic
    fun hostCtx(): Context? = HostPrefs.hostContext()

    /**
     * 当前起作用的存储：内置或没有远程配置时为宿主本地，否则为远程配置（被挂进程里只读）。
     */
    @JvmStatic
    fun prefs(): SharedPreferences? {
        val r = CfgStore.remote()
        // The remote store is in force only when it exists and the build is not embedded;
        // otherwise the local store is used, which may itself be null.
        return if (r == null || CfgStore.embedded()) CfgStore.local() else r
    }

    @JvmStatic
    fun backend(): Int {
        val p = prefs() ?: return BACKEND_NONE
        // Compared by identity against the current local store instance.
        return if (p === CfgStore.local()) BACKEND_LOCAL else BACKEND_REMOTE
    }

    @JvmStatic
    fun edit(): SharedPreferences.Editor? = prefs()?.edit()

    /**
     * The cache is dropped and ModuleEntry is told right after the write, whatever the write
     * returned, without waiting for the store's listener.
     */
    @JvmStatic fun put(key: String, value: Boolean): Boolean = CfgStore.write(key, value).also { invalidate(key) }
    @JvmStatic fun put(key: String, value: Int): Boolean = CfgStore.writeInt(key, value).also { invalidate(key) }
    @JvmStatic fun put(key: String, value: String): Boolean = CfgStore.writeString(key, value).also { invalidate(key) }

    @JvmStatic
    fun invalidate() {
        cache = null
    }

    /** 一个键变了：作废缓存，并交给按设置即时刷新的页面。 */
    @JvmStatic
    fun invalidate(key: String?) {
        // The cache is cleared before pages are told, so a page that reads settings inside
        // onConfigChanged rebuilds the snapshot and sees the new value.
        invalidate()
        ModuleEntry.onConfigChanged(key)
    }
}
