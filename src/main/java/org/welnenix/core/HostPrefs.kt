package org.welnenix.core

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import android.util.Xml
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.welnenix.geoassist.HostInfo
import org.xmlpull.v1.XmlPullParser

/**
 * Resolves "the host app's Context" for the SDK and opens SharedPreferences
 * through it.
 *
 * Candidate search order:
 *  1. an explicitly [remember]ed `Context`, returned as-is;
 *  2. `ActivityThread#currentApplication()`;
 *  3. `AppGlobals#getInitialApplication()`;
 *  4. `ActivityThread#mInitialApplication`;
 *  5. [App.ctx].
 * Candidates 2–5 are trusted only when they are a `Context` whose package
 * matches the current process's package
 * ([android.app.ActivityThread#currentPackageName]). If the process package
 * can't be read, the first `Context` candidate is trusted.
 *
 * Every probe is reflective and fail-soft; when nothing resolves the chain
 * returns null and callers fall back.
 */
class HostPrefs private constructor() {
    companion object {
        private const val TAG = "NKPrefs"

        /** Spacing between throttled write/recovery attempts. */
        private const val RETRY_MS: Long = 500L
        private const val PROBE_KEY = "__write_probe"

        @Volatile private var lastProbeAt = 0L

        /** Set once the bridge hands us a `Context`. */
        @Volatile private var remembered: Context? = null

        /** Fired right after the first remember(). */
        private val contextListeners = CopyOnWriteArrayList<Runnable>()

        /** Phases already diagnosed, so diagnose() logs once per phase. */
        private val diagnosed: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

        /**
         * Run [listener] on the very first [remember]. Runs inline on the
         * calling thread; keep the listener cheap and non-blocking.
         */
        @JvmStatic
        fun onContextReady(listener: Runnable) {
            // A listener added after the first remember() is never run by remember().
            contextListeners.add(listener)
        }

        /**
         * Capture a `Context` handed to us. Contexts whose package can't be
         * read are ignored; a later one replaces an earlier one, and the
         * listeners fire only on the first.
         */
        @JvmStatic
        fun remember(ctx: Context?) {
            if (ctx == null) return
            // A Context whose packageName throws or is null is dropped, and any earlier one is
            // kept.
            runCatching { ctx.packageName }.getOrNull() ?: return
            // Only the call that sees no earlier Context fires listeners. Later calls just replace
            // the stored Context.
            val first = synchronized(this) { (remembered == null).also { remembered = ctx } }
            if (first) {
                // Notify listeners that the host Context is finally available.
                for (l in contextListeners) runCatching { l.run() }
            }
        }

        /** True once the bridge has handed us a host Context. */
        @JvmStatic
        fun hasRemembered(): Boolean = remembered != null

        /**
         * Best-effort host `Context`, or null when nothing trustworthy exists
         * yet — callers must treat null as "not initialised" and no-op/fall back.
         */
        @JvmStatic
        fun hostContext(): Context? {
            // 1. Exact object handed to remember(), if already captured.
            remembered?.let { return it }

            // The package is read once per call, so every candidate is checked against the same
            // value.
            val procPkg = currentProcessPackage()

            // 2. ActivityThread.currentApplication().
            (probeCurrentApplication() as? Context)
                ?.takeIf { isHostCtx(it, procPkg) }?.let { return it }
            // 3. AppGlobals.getInitialApplication().
            (probeInitialApplication() as? Context)
                ?.takeIf { isHostCtx(it, procPkg) }?.let { return it }
            // 4. ActivityThread.mInitialApplication.
            (probeActivityThreadField() as? Context)
                ?.takeIf { isHostCtx(it, procPkg) }?.let { return it }
            // 5. App.ctx(), trusted once its package matches the process.
            (probeAppCtx() as? Context)?.takeIf { isHostCtx(it, procPkg) }?.let { return it }

            return null
        }

        /** `ActivityThread.currentApplication()`, or null. */
        private fun probeCurrentApplication(): Any? = runCatching {
            val at = Class.forName("android.app.ActivityThread")
            at.getMethod("currentApplication").invoke(null)
        }.getOrNull()

        /** `AppGlobals.getInitialApplication()`, or null. */
        private fun probeInitialApplication(): Any? = runCatching {
            val ag = Class.forName("android.app.AppGlobals")
            ag.getMethod("getInitialApplication").invoke(null)
        }.getOrNull()

        /** `ActivityThread.mInitialApplication`, or null. */
        private fun probeActivityThreadField(): Any? = runCatching {
            val at = Class.forName("android.app.ActivityThread")
            // currentActivityThread() can be null before the process's main thread is attached, so
            // the field read is skipped.
            val thread = at.getMethod("currentActivityThread").invoke(null)
                ?: return@runCatching null
            // The field is private, so it has to be made accessible before get().
            at.getDeclaredField("mInitialApplication")
                .apply { isAccessible = true }
                .get(thread)
        }.getOrNull()

        /** `App.ctx()`, or null. */
        private fun probeAppCtx(): Any? = runCatching { App.ctx() }.getOrNull()

        /**
         * Log the resolved host `Context` plus the package each fallback path
         * returns, once per [where] phase for the lifetime of the process.
         */
        @JvmStatic
        fun diagnose(where: String?) {
            val w = where ?: "-"
            // add() returns false for a phase already logged, so each phase (null becomes "-")
            // logs once per process.
            if (!diagnosed.add(w)) return
            val procPkg = currentProcessPackage()
            Log.i(
                TAG,
                "event=hostctx where=$w procPkg=$procPkg remembered=${describe(remembered)} " +
                    "embedded=${embedded()}"
            )
            // Keep this paired with hostContext()'s resolution order.
            describePath(w, "1.currentApplication", probeCurrentApplication(), procPkg)
            describePath(w, "2.initialApplication", probeInitialApplication(), procPkg)
            describePath(w, "3.mInitialApplication", probeActivityThreadField(), procPkg)
            describePath(w, "4.appCtx", probeAppCtx(), procPkg)
            // Resolution runs after the probe rows, and "via" compares by identity to tell a
            // remembered Context from a probed one.
            val resolved = hostContext()
            Log.i(
                TAG,
                "event=hostctx where=$w resolved=${describe(resolved)} " +
                    "via=${if (remembered != null && resolved === remembered) "remembered" else "probe"}"
            )
        }

        /** One diagnose() row: a path's value and whether it would be accepted. */
        private fun describePath(where: String, path: String, value: Any?, procPkg: String?) {
            val ok = isHostCtx(value, procPkg)
            Log.i(
                TAG,
                "event=hostctx where=$where path=$path value=${describe(value)} accept=$ok"
            )
        }

        /** Render a probe result's package for diagnostics. */
        @JvmStatic
        fun describe(ctx: Any?): String {
            if (ctx == null) return "null"
            if (ctx !is Context) return "not_a_context:${ctx.javaClass.name}"
            // packageName can throw on a half-initialised Context, and that case is logged rather
            // than propagated.
            return runCatching { "pkg=${ctx.packageName}" }
                .getOrElse { "pkg_threw:${it.javaClass.simpleName}" }
        }

        /**
         * The [name] prefs of the host `Context`, or null when no host
         * `Context` resolves or opening them fails.
         */
        @JvmStatic
        fun local(name: String): SharedPreferences? =
            runCatching { hostContext()?.getSharedPreferences(name, Context.MODE_PRIVATE) }.getOrNull()

        /**
         * True when [p] is writable right now — a committed put of a probe key
         * reports success. The probe key is removed afterwards.
         */
        @JvmStatic
        fun writable(p: SharedPreferences?): Boolean {
            if (p == null) return false
            // A fresh timestamp means the put differs from any probe value left behind, so
            // commit() performs a real synchronous write rather than a no-op.
            val ok = runCatching { p.edit().putLong(PROBE_KEY, System.currentTimeMillis()).commit() }
                .getOrDefault(false)
            if (!ok) return false
            // The result of the cleanup is ignored. Once the put has committed, the prefs count as
            // writable even if removing the key fails.
            runCatching { p.edit().remove(PROBE_KEY).commit() }
            return true
        }

        /** Host build → embedded SDK. Fail-soft, never throws. */
        @JvmStatic fun embedded(): Boolean = runCatching { HostInfo.isEmbedded() }.getOrElse { false }

        /**
         * True when enough time has passed since the last attempt, so callers
         * probe at a bounded rate instead of spinning.
         */
        @JvmStatic
        fun mayProbe(): Boolean {
            val now = SystemClock.uptimeMillis()
            // A zero lastProbeAt means no attempt yet. With the last attempt at 1000 ms uptime, a
            // call at 1400 returns false and one at 1500 returns true. Uptime is used so that
            // wall-clock changes don't skew the spacing.
            if (lastProbeAt != 0L && now - lastProbeAt < RETRY_MS) return false
            lastProbeAt = now
            return true
        }

        /**
         * Name of this process's package via
         * `ActivityThread.currentPackageName()`, or null when it can't be read.
         */
        private fun currentProcessPackage(): String? = runCatching {
            val at = Class.forName("android.app.ActivityThread")
            at.getMethod("currentPackageName").invoke(null) as? String
        }.getOrNull()

        /**
         * True when [ctx] is a real `Context` whose package matches [procPkg].
         * When [procPkg] is unknown, any `Context` is accepted.
         */
        private fun isHostCtx(ctx: Any?, procPkg: String?): Boolean {
            if (ctx !is Context) return false
            // With no process package to compare against, the first Context among the probes wins.
            if (procPkg == null) return true
            // A Context whose packageName throws is rejected rather than trusted.
            return runCatching { procPkg == ctx.packageName }.getOrElse { false }
        }

        // ------------------------------------------------------------------
        // Early read path: reads the host package's shared_prefs XML straight
        // off disk, without a Context, using a hinted data dir or package.
        // ------------------------------------------------------------------

        /** Data dir recorded by hintPackage (nullable). */
        @Volatile private var earlyDataDir: String? = null

        /** Host package recorded by hintPackage (nullable). */
        @Volatile private var earlyPkg: String? = null

        /** Cached parsed prefs, keyed by prefs name, invalidated by path, lastModified and length changes. */
        private val earlyCache = ConcurrentHashMap<String, EarlyPrefsCache>()
        private data class EarlyPrefsCache(
            val path: String,
            val lastModified: Long,
            val length: Long,
            val values: Map<String, Any>
        )

        /**
         * Remember where the host's prefs live. Each arg is independently
         * nullable; null or empty values are ignored.
         */
        @JvmStatic
        fun hintPackage(pkg: String?, dataDir: String?) {
            // A null or empty argument never clears a value recorded earlier.
            if (!pkg.isNullOrEmpty()) earlyPkg = pkg
            if (!dataDir.isNullOrEmpty()) earlyDataDir = dataDir
        }

        /**
         * Read [name].xml straight off the file system as a key→value map
         * (empty when the file can't be resolved, isn't there, or can't be
         * read). Touches no Context.
         *
         * If the file's path, [File.lastModified] and [File.length] match the
         * cached entry, the same cached Map instance is returned; otherwise
         * the file is parsed afresh and the cache updated.
         */
        @JvmStatic
        fun readEarlyLocal(name: String): Map<String, Any> {
            return try {
                // A return inside try leaves the function directly, and the result is empty.
                val file = resolveEarlyPrefsFile(name) ?: return emptyMap()
                if (!file.isFile || !file.canRead()) return emptyMap()

                val absPath = file.absolutePath
                val mtime = file.lastModified()
                val fileLen = file.length()

                // The cache is keyed by name alone. The path comparison catches a later
                // hintPackage that moves the resolved file, and mtime plus length catch rewrites
                // in place.
                val cached = earlyCache[name]
                if (cached != null &&
                    cached.path == absPath &&
                    cached.lastModified == mtime &&
                    cached.length == fileLen) {
                    return cached.values
                }

                val parsed = parseSharedPrefsXml(file)
                // Freeze + cache, so identical later reads return this instance.
                val frozen: Map<String, Any> = Collections.unmodifiableMap(parsed)
                earlyCache[name] = EarlyPrefsCache(absPath, mtime, fileLen, frozen)
                // Only a non-empty result is logged, and only the first time for each name.
                if (frozen.isNotEmpty() && earlyLogged.add(name))
                    Log.i(TAG, "event=early_local_read file=${file.name} count=${frozen.size}")
                frozen
            } catch (_: Throwable) {
                // Any failure, from I/O and permission errors to malformed XML, reads as "no
                // data".
                emptyMap()
            }
        }

        /** shared_prefs file for [name], preferring the hinted data dir. */
        private fun resolveEarlyPrefsFile(name: String): File? {
            // A hinted data dir takes precedence over any package lookup, and its file is not
            // checked for existence here.
            earlyDataDir?.takeIf { it.isNotEmpty() }?.let {
                return File(it, "shared_prefs/$name.xml")
            }
            // The hinted package wins, then the process package. With neither, there is no path
            // and the read yields an empty map.
            val pkg = earlyPkg ?: currentProcessPackage() ?: return null
            if (pkg.isEmpty()) return null
            // Prefer the per-user data dir when the file exists there,
            // else fall back to /data/data.
            val uid = android.os.Process.myUid()
            // Android gives each user a block of 100000 uids, so the integer quotient is the user
            // id. For example, uid 1010123 gives user 10 and the path
            // /data/user/10/<pkg>/shared_prefs/<name>.xml.
            val userDir = File("/data/user/${uid / 100000}/$pkg/shared_prefs/$name.xml")
            if (userDir.isFile) return userDir
            // This path is returned even when no file exists there; readEarlyLocal's isFile check
            // turns a missing file into an empty map.
            return File("/data/data/$pkg/shared_prefs/$name.xml")
        }

        private val earlyLogged = Collections.synchronizedSet(HashSet<String>())

        /**
         * Parse a SharedPreferences XML into a key→value map with the
         * runtime types intact (boolean/int/float/long/String and
         * unmodifiable string Sets). Unparseable numbers are skipped; a
         * malformed file throws and the caller treats it as no data.
         */
        private fun parseSharedPrefsXml(file: File): Map<String, Any> {
            val out = HashMap<String, Any>()
            val parser = Xml.newPullParser()
            file.inputStream().use { input ->
                parser.setInput(input, "UTF-8")
                var setKey: String? = null
                var set: MutableSet<String>? = null
                var event = parser.eventType
                // The pull loop runs until END_DOCUMENT. Any tag outside the handled ones is
                // passed over.
                while (event != XmlPullParser.END_DOCUMENT) {
                    when (event) {
                        XmlPullParser.START_TAG -> {
                            val tag = parser.name
                            val key = parser.getAttributeValue(null, "name")
                            when (tag) {
                                "set" -> if (key != null) {
                                    setKey = key
                                    set = LinkedHashSet()
                                }
                                "string" -> {
                                    // nextText() leaves the parser on the string's END_TAG, so the
                                    // next() below steps past it, and the END_TAG branch never
                                    // sees "string".
                                    val text = parser.nextText()
                                    val values = set
                                    if (values != null) {
                                        values.add(text)
                                    } else if (key != null) {
                                        out[key] = text
                                    }
                                }
                                "int", "long", "float", "boolean" -> {
                                    val raw = parser.getAttributeValue(null, "value")
                                    if (key != null && raw != null) {
                                        // toBoolean() yields false for anything but "true" in any
                                        // case, so a boolean entry is never skipped. Only numeric
                                        // entries that fail to parse are.
                                        val value: Any? = when (tag) {
                                            "boolean" -> raw.toBoolean()
                                            "int" -> raw.toIntOrNull()
                                            "long" -> raw.toLongOrNull()
                                            else -> raw.toFloatOrNull()
                                        }
                                        // When a key repeats, the last parsed value overwrites the
                                        // earlier one.
                                        if (value != null) out[key] = value
                                    }
                                }
                            }
                        }
                        XmlPullParser.END_TAG -> {
                            val currentKey = setKey
                            val values = set
                            if (parser.name == "set" && currentKey != null && values != null) {
                                // The set is frozen when stored, so callers can't mutate a cached
                                // entry.
                                out[currentKey] = Collections.unmodifiableSet(values)
                                setKey = null
                                set = null
                            }
                        }
                    }
                    event = parser.next()
                }
            }
            return out
        }
    }
}
