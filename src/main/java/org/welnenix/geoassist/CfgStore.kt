/*
 * Reads and writes settings in two SharedPreferences stores, the host app's own file and the
 * module's remote preferences, and presents them as one map. Every read goes through readAll,
 * which gathers both stores and merges them, with the embedded flag deciding which store wins.
 * Writes commit to both stores and then read the value back through that same merged view. Store
 * failures never throw to callers: they become null stores, empty maps or false results. The
 * embedded flag is worked out again on every call and is never cached.
 */
package org.welnenix.geoassist

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.welnenix.core.HostPrefs
import org.welnenix.core.ToolOrderCodec

/**
 * Two parallel config backends:
 *  - LOCAL: the host's own SharedPreferences.
 *  - REMOTE: the libxposed RemotePreferences of the module.
 * Which one takes precedence depends on whether the module runs embedded in the host.
 */
object CfgStore {
    /**
     * The same file name is used by local() and by the HostPrefs snapshot in readAll, so both read
     * one file.
     */
    const val LOCAL_PREFS = "nk_local_prefs"

    @JvmStatic
    fun local(): SharedPreferences? = try { Config.hostCtx()?.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE) } catch (_: Throwable) { null }

    /** The hooked side's read-only view; in the module app (no module handed in) the service's store. */
    @JvmStatic
    fun remote(): SharedPreferences? = try { H.module?.getRemotePreferences("nk_amap_prefs") ?: App.svc()?.getRemotePreferences("nk_amap_prefs") } catch (_: Throwable) { null }

    /** The remote store where it takes writes: libxposed keeps it read-only in hooked apps. */
    private fun remoteForWrite(): SharedPreferences? = if (H.module == null) remote() else null

    /**
     * Embedded detection: the HostInfo flag first, then the core App's
     * `embedded()` looked up reflectively.
     */
    @JvmStatic
    fun embedded(): Boolean {
        // If HostInfo throws, that counts as not embedded and the reflective check below still
        // runs.
        try { if (HostInfo.isEmbedded()) return true } catch (_: Throwable) {}
        return try {
            val c = Class.forName("org.welnenix.core.App")
            val m = c.getMethod("embedded")
            // A null receiver requires a static method; a missing class, a missing method or a
            // non-Boolean result all end in false.
            val v = m.invoke(null)
            (v as? Boolean) == true
        } catch (_: Throwable) {
            false
        }
    }

    /** Merged view of both backends; see [mergeValues] for precedence. */
    @JvmStatic
    fun readAll(): Map<String, Any?> {
        val emb = embedded()
        // Its result is discarded, and the call is made only when embedded, before either store is
        // opened.
        if (emb) Config.prefs()
        // Without local prefs in embedded mode, fall back to the early HostPrefs snapshot.
        var localValues: Map<String, Any?> = emptyMap()
        var remoteValues: Map<String, Any?> = emptyMap()
        val lp = local()
        if (lp != null) {
            // If reading the local store throws, localValues stays empty; there is no fallback to
            // the HostPrefs snapshot.
            try { localValues = lp.all } catch (_: Throwable) {}
        } else if (emb) {
            try { localValues = HostPrefs.readEarlyLocal(LOCAL_PREFS) } catch (_: Throwable) {}
        }
        val rp = remote()
        if (rp != null) {
            try { remoteValues = rp.all } catch (_: Throwable) {}
        }
        return mergeValues(emb, localValues, remoteValues)
    }

    // Merge policy. embedded: local values override remote ones.
    // scoped: remote values override local ones.
    @JvmStatic
    fun mergeValues(
        embedded: Boolean,
        local: Map<String, Any?>,
        remote: Map<String, Any?>,
    ): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        // The losing map goes in first so the winner's puts overwrite it; for example, embedded
        // with local {a=1} and remote {a=2,b=3} gives {a=1,b=3}.
        out.putAll(if (embedded) remote else local)
        out.putAll(if (embedded) local else remote)
        return out
    }

    @JvmStatic
    fun read(key: String, fallback: Boolean): Boolean {
        return try {
            // A value stored under another type, such as the string "true", returns the fallback.
            val v = readAll()[key]
            (v as? Boolean) ?: fallback
        } catch (_: Throwable) {
            fallback
        }
    }

    /** Persistent STRING write: the primary store is local when embedded or when no
     *  writable remote store exists, otherwise remote; the other store gets a mirror copy.
     *  Returns whether the merged read-back matches the written value. */
    @JvmStatic
    fun writeString(key: String, value: String): Boolean {
        val lp = local()
        val rp = remoteForWrite()
        // For example, not embedded with a remote store present gives remote as primary and local
        // as the mirror; a null primary makes the method return false.
        val target: SharedPreferences? = if (embedded() || rp == null) lp else rp
        val other: SharedPreferences? = if (target === lp) rp else lp
        val mainOk = target?.let { ToolOrderCodec.persist(it, key, value) } ?: false
        if (!mainOk) return false
        // The mirror's result is ignored, so a failed mirror shows up only through the read-back
        // below.
        if (other != null && other !== target) ToolOrderCodec.persist(other, key, value)
        // This is false when the winning store holds a different value, for example when the
        // mirror write failed in a store that outranks the primary.
        return try { readAll()[key] == value } catch (_: Throwable) { false }
    }

    /**
     * Write a boolean to both stores. Returns the local commit result when embedded,
     * otherwise whether either commit succeeded; the read-back is only logged.
     */
    @JvmStatic
    fun write(key: String, value: Boolean): Boolean {
        val emb = embedded()
        // Both commits are always attempted; a null store counts as a failed commit.
        val okLocal = commit(local(), key, value)
        val okRemote = commit(remoteForWrite(), key, value)
        val okCommit = if (emb) okLocal else (okRemote || okLocal)
        try {
            // A fallback of !value means a missing key reads as a mismatch rather than a false
            // success.
            val back = read(key, !value)
            if (back != value) {
                H.log(Log.WARN, "NKGeo", "event=cfg_roundtrip_fail key=$key want=$value got=$back local=$okLocal remote=$okRemote")
            } else {
                H.log(Log.INFO, "NKGeo", "event=cfg_write key=$key value=$value backend=${if (emb) "local" else "remote"} local=$okLocal remote=$okRemote commit=$okCommit")
            }
        } catch (_: Throwable) {}
        return okCommit
    }

    @JvmStatic
    fun readInt(key: String, fallback: Int): Int = try {
        val v = readAll()[key]
        (v as? Int) ?: fallback
    } catch (_: Throwable) {
        fallback
    }

    @JvmStatic
    fun writeInt(key: String, value: Int): Boolean {
        val emb = embedded()
        val okLocal = commitInt(local(), key, value)
        val okRemote = commitInt(remoteForWrite(), key, value)
        val okCommit = if (emb) okLocal else (okRemote || okLocal)
        try {
            // The fallback always differs from value, so a missing key is logged as a mismatch.
            val back = readInt(key, if (value == 0) 1 else 0)
            val lvl = if (back == value) Log.INFO else Log.WARN
            H.log(lvl, "NKGeo", "event=cfg_write_int key=$key value=$value readback=$back backend=${if (emb) "local" else "remote"} local=$okLocal remote=$okRemote")
        } catch (_: Throwable) {}
        return okCommit
    }

    private fun commitInt(p: SharedPreferences?, key: String, v: Int): Boolean {
        if (p == null) return false
        // Unlike commit, a throw here is dropped without any log.
        return try { p.edit().putInt(key, v).commit() } catch (_: Throwable) { false }
    }

    // Logs a warning when the commit throws.
    private fun commit(p: SharedPreferences?, key: String, v: Boolean): Boolean {
        if (p == null) return false
        return try {
            p.edit().putBoolean(key, v).commit()
        } catch (t: Throwable) {
            // The backend label comes from an identity check against a fresh local() lookup.
            H.log(Log.WARN, "NKGeo", "event=cfg_write_fail key=$key backend=${if (p === local()) "local" else "remote"} err=${t.javaClass.simpleName}")
            false
        }
    }
}
