/*
 * Works out which SharedPreferences store holds the module's settings, and serves cached reads
 * from it to the visibility checks. prefs() prefers the local store when embedded() reports an
 * embedded host and the remote store otherwise. Until the preferred store appears, prefs() serves
 * the other one as a fallback and retries every 500 ms. values() keeps a snapshot of all entries
 * for two seconds once the preferred store is resolved. The change listener and invalidate() drop
 * that snapshot, and also drop the backend choice if the resolved store no longer matches the
 * embedded mode. write() commits to both stores, then reads back through prefs() to catch a lost
 * write.
 */
package org.welnenix.tgeo

import android.content.SharedPreferences
import android.os.SystemClock
import org.welnenix.core.HostPrefs
import java.util.Collections
import java.util.Locale

class Cfg private constructor() {
    companion object {
        const val GROUP = "nk_tgeo_prefs"
        const val K_DEBUG = "debug_log"

        const val FORCE_DEBUG = false

        const val BACKEND_NONE = 0
        const val BACKEND_LOCAL = 1
        const val BACKEND_REMOTE = 2

        private val LOCK = Any()

        /**
         * -1 means no store has been chosen yet; backend() reports that as BACKEND_NONE.
         */
        @Volatile private var backend = -1
        @Volatile private var resolved: SharedPreferences? = null
        @Volatile private var fallback: SharedPreferences? = null
        /**
         * Uptime of the last resolution attempt; 0 means no attempt is pending a retry delay.
         */
        @Volatile private var resolveAt = 0L

        /**
         * Time in elapsedRealtime after which values() rebuilds the snapshot; 0 forces a rebuild
         * on the next read.
         */
        @Volatile private var expires = 0L
        @Volatile private var snapshot: Map<String, *> = emptyMap<String,Any?>()
        @Volatile private var dbgAt = 0L
        @Volatile private var dbgVal = false
        /**
         * Only ever set to 1, so a true result is cached while a false result is recomputed on
         * every call.
         */
        @Volatile private var embState = -1
        @Volatile private var fwLogged = false
        private const val RESOLVE_RETRY_MS = 500L

        @Volatile private var localCache: SharedPreferences? = null
        @Volatile private var remoteCache: SharedPreferences? = null

        /**
         * Calls prefs() first so the tag reflects at least one resolution attempt.
         */
        @JvmStatic fun backend(): Int { prefs(); return if (backend < 0) BACKEND_NONE else backend }

        @JvmStatic
        fun prefs(): SharedPreferences? {
            resolved?.let { return it }
            val now = SystemClock.uptimeMillis()
            // Resolution is retried at most every RESOLVE_RETRY_MS; the fallback is served meanwhile.
            if (resolveAt != 0L && now - resolveAt < RESOLVE_RETRY_MS) return fallback
            synchronized(LOCK) {
                // Checks again under the lock because another thread may have resolved or
                // attempted while this one waited.
                resolved?. let { return it }
                if (resolveAt != 0L && now - resolveAt < RESOLVE_RETRY_MS) return fallback
                resolveAt = now

                val preferLocal = embedded()
                val local = local()
                val remote = remote()
                val winner = if (preferLocal) local else remote
                val secondary = if (preferLocal) remote else local
                val winnerTag = if (preferLocal) BACKEND_LOCAL else BACKEND_REMOTE
                val secondaryTag = if (preferLocal) BACKEND_REMOTE else BACKEND_LOCAL

                if (winner != null) {
                    // If a fallback was being served, the snapshot came from the wrong store, so
                    // expires is cleared to force a reread.
                    val upgraded = fallback != null
                    resolved = winner
                    backend = winnerTag
                    fallback = null
                    if (upgraded) {
                        expires = 0L
                        H.log("event=cfg_backend_upgraded pid=" + android.os.Process.myPid()
                            + " backend=" + backend)
                    }
                    return winner
                }
                // The preferred store is missing, so resolved stays null and the next call
                // retries. For example, if remote is null at t=0, a call at t=300 returns this
                // fallback without locking, and a call at t=600 tries again.
                fallback = secondary
                backend = if (secondary != null) secondaryTag else -1
                return secondary
            }
        }

        @JvmStatic
        fun resetBackend() {
            synchronized(LOCK) {
                resolved = null
                fallback = null
                backend = -1
                resolveAt = 0L
                expires = 0L
            }
        }

        /**
         * True when the framework name contains "lspatch" in any case, otherwise whatever
         * HostPrefs.embedded() says; exceptions count as false. A false result with a known
         * framework is logged only once.
         */
        @JvmStatic fun embedded(): Boolean {
            if (embState == 1) return true
            var v = false
            var fw: String? = null
            try {
                val module = H.module
                if (module != null) {
                    val n = module.frameworkName ?: "null"; fw = n
                    val nl = n.lowercase(Locale.US)
                    v = "lspatch" in nl
                }
            } catch (t: Throwable) {}
            if (!v) { try { v = HostPrefs.embedded() } catch (t: Throwable) {} }
            if (v) { embState = 1; H.log("event=cfg_embedded v=true framework=" + fw) }
            else if (fw != null && !fwLogged) { fwLogged = true; H.log("event=cfg_embedded v=false framework=" + fw) }
            return v
        }

        /**
         * Caches the store only when it is non-null, so a missing store is looked up again next
         * time. The listener is registered once, when the store is cached.
         */
        private fun local(): SharedPreferences? {
            localCache?.let { return it }
            synchronized(LOCK) {
                localCache?.let { return it }
                val p = HostPrefs.local(GROUP)
                if (p != null) { localCache = p; try { p.registerOnSharedPreferenceChangeListener(listener) } catch (t: Throwable) {} }
                return p
            }
        }

        private fun remote(): SharedPreferences? {
            remoteCache?.let { return it }
            synchronized(LOCK) {
                remoteCache?.let { return it }
                val p = try { H.module?.getRemotePreferences(GROUP) } catch (t: Throwable) { null }
                if (p != null) { remoteCache = p; try { p.registerOnSharedPreferenceChangeListener(listener) } catch (t: Throwable) {} }
                return p
            }
        }

        /**
         * Keeps the resolved store only if it is still the one the current embedded mode prefers;
         * otherwise it clears everything so prefs() resolves again.
         */
        @JvmStatic fun invalidate() {
            expires = 0L; dbgAt = 0L
            val real = resolved
            val preserveReal = real != null && (if (embedded()) real === localCache else real === remoteCache)
            if (!preserveReal) resetBackend()
        }

        @JvmStatic fun refreshIfChanged(): Boolean {
            val before = snapshot
            expires = 0L; dbgAt = 0L
            // Rebuilds the snapshot straight away and compares it entry by entry with the previous
            // one.
            return before != values()
        }

        /**
         * This one listener is shared by the local and remote stores.
         */
        private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            invalidate()
            MainHook.onConfigChanged(key)
        }

        init {
            // Once the host context exists, stores that were unavailable may now resolve, so all
            // cached state is cleared.
            HostPrefs.onContextReady { resetBackend(); invalidate() }
        }

        @JvmStatic fun write(key: String, value: Boolean): Boolean {
            val embedded = embedded()
            val okL = commitBool(local(), key, value)
            val okR = commitBool(remote(), key, value)
            // In embedded mode only the local commit counts; otherwise either commit succeeding is
            // enough.
            var ok: Boolean = if (embedded) okL else (okR || okL)
            invalidate()
            try {
                val rp = prefs()
                if (rp != null) {
                    val v = rp.all[key]
                    // A missing or non-Boolean value counts as the opposite of value, which
                    // triggers the recovery path.
                    val got = (v as? Boolean) ?: (!value)
                    if (got != value) {
                        // Recovery writes to the local store only.
                        if (commitBool(local(), key, value)) {
                            invalidate()
                            ok = true
                            H.log("event=cfg_write_recover key=$key via=local")
                        } else {
                            H.log(android.util.Log.WARN, "NKTGeo", "event=cfg_write_lost key=$key embedded=$embedded local=$okL remote=$okR")
                        }
                    }
                }
            } catch (t: Throwable) {}
            if (ok) MainHook.onConfigChanged(key)
            return ok
        }

        private fun commitBool(p: SharedPreferences?, key: String, value: Boolean): Boolean {
            if (p == null) return false
            return try { p.edit().putBoolean(key, value).commit() } catch (t: Throwable) { false }
        }

        private fun values(): Map<String, *> {
            val t = SystemClock.elapsedRealtime()
            // Checks expires twice so that only one thread rebuilds. While only a fallback is
            // served, expires stays 0 and every call rebuilds.
            if (t >= expires) synchronized(LOCK) {
                if (t >= expires) {
                    val p = prefs()
                    val m = HashMap<String, Any?>()
                    if (p != null) try { m.putAll(p.all) } catch (t: Throwable) {}
                    if (embedded() && resolved == null) {
                        // Early local values are merged over the fallback's entries only while
                        // embedded and still unresolved.
                        try { m.putAll(HostPrefs.readEarlyLocal(GROUP)) } catch (t: Throwable) {}
                    }
                    // When there is no store and nothing was read, the previous snapshot is kept.
                    if (p != null || m.isNotEmpty()) snapshot = Collections.unmodifiableMap(m)
                    // For example, a rebuild at t=10000 with a resolved store holds until t=12000.
                    expires = if (resolved != null) t + 2000L else 0L
                }
            }
            return snapshot
        }

        @JvmStatic fun log(s: String) { H.log(android.util.Log.INFO, "NKTGeo", s) }

        @JvmStatic
        fun visible(key: String?): Boolean = visible(key, Spec.defaultVisible(key))

        @JvmStatic
        fun visible(key: String?, def: Boolean): Boolean {
            if (key == null) return def
            return try {
                val m = values()
                // With no store and an empty snapshot, the caller's default wins.
                if (m.isEmpty() && prefs() == null) return def
                (m[key] as? Boolean) ?: def
            } catch (t: Throwable) {
                def
            }
        }

        @JvmStatic
        fun tabVisible(pageName: String): Boolean {
            // Pages not listed in Spec.TABS are never hidden.
            if (Spec.TABS.none { it[0] == pageName }) return true
            return visible("tab_" + pageName)
        }

        @JvmStatic
        fun toolVisible(toolId: String?): Boolean {
            if (toolId == null || toolId.isEmpty()) return true
            val pref = values()["tool_" + toolId]
            // An explicit Boolean setting for the tool wins over both the allowlist and the
            // defaults.
            if (pref is Boolean) return pref
            // With the allowlist off only a tool switched off explicitly leaves the grid.
            if (!visible(Spec.K_TOOLS_ALLOWLIST)) return true
            return Spec.defaultToolVisible(toolId)
        }

        @JvmStatic
        fun explicit(key: String?): Boolean {
            if (key == null) return false
            // True if the key is stored at all, whatever its value.
            return try { values().containsKey(key) } catch (t: Throwable) { false }
        }

        @JvmStatic fun token(): String {
            return try { val v = values()["app_token"]; if (v is String) v else "" } catch (t: Throwable) { "" }
        }
        @JvmStatic fun debug(): Boolean {
            val t = SystemClock.elapsedRealtime()
            // Caches the flag for two seconds, separately from the snapshot; invalidate() and
            // refreshIfChanged() clear dbgAt so the next call rereads it.
            if (t - dbgAt > 2000L) {
                dbgVal = try { values()[K_DEBUG] as? Boolean == true } catch (t: Throwable) { false }
                dbgAt = t
            }
            return dbgVal
        }
    }
}
