/*
 * Defers chosen startup tasks of a launch scheduler and replays them once the map has started.
 * install reads flags from system properties, takes the first scheduler class found, and registers
 * HOOK on its one-parameter "b" overload whose parameter type name contains "taskkey". HOOK
 * swallows calls whose task name is in deferSet by queuing the key and returning null; other calls
 * proceed, timed if probing is on. drain runs once, from whichever trigger fires first, and hands
 * the queue to a background thread that calls bMethod again with each key. QUEUE and ENQUEUED are
 * shared under LOCK, and DRAINED ends deferral for good.
 */
package org.welnenix.geoassist

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedInterface.Hooker
import java.lang.reflect.Method
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object AmapLaunchFast {
    /**
     * Set at the start of install; since() reports 0 while it is still 0, so log offsets are
     * measured from install.
     */
    @Volatile
    private var t0: Long = 0

    /**
     * Tried in order; install uses the first name that H.cls returns non-null for.
     */
    private val CANDIDATES = arrayOf(
        "com.autonavi.minimap.lite.AmapLaunchTaskScheduler",
        "com.amap.bundle.launch.AmapLaunchTaskScheduler",
        "com.autonavi.bundle.launch.AmapLaunchTaskScheduler",
        "com.amap.bundle.launch.LaunchTaskScheduler",
    )

    /**
     * Used when the override property yields no names; entries are compared with nameOf(key), so
     * they must match exactly.
     */
    private val DEFER_DEFAULT = arrayOf(
        "INIT_WEBVIEW",
        "INIT_SEARCH",
        "INIT_MEDIA",
        "INIT_CITY_INFO",
        "INIT_STEP_COUNTER",
        "INIT_BIZ_PRELOAD",
        "PRELOAD_ASYNC",
        "PRELOAD_LAUNCH_UI",
    )

    /**
     * These deferred tasks are posted to the main looper during replay; all others run inline on
     * the replay thread.
     */
    private val MAIN_THREAD_REPLAY = HashSet(
        listOf("INIT_WEBVIEW", "PRELOAD_LAUNCH_UI", "INIT_MEDIA")
    )

    /**
     * Guards QUEUE and ENQUEUED together, so HOOK's check, dedup and enqueue cannot interleave
     * with drain's snapshot and clear.
     */
    private val LOCK = Any()
    private val QUEUE = ArrayList<Any>()
    /**
     * Only the first call per name is deferred; a later call with the same name fails ENQUEUED.add
     * and proceeds normally.
     */
    private val ENQUEUED = HashSet<String>()
    /**
     * Synchronized because invoke runs on both the replay thread and the main thread.
     */
    private val RETRIED = Collections.synchronizedSet(HashSet<String>())

    /**
     * Flips to true once; after that HOOK never defers and drain returns at once.
     */
    private val DRAINED = AtomicBoolean(false)
    private val DEFER_LOGGED = AtomicInteger(0)
    private val REPLAYED = AtomicInteger(0)
    private val FAILED = AtomicInteger(0)
    private val PROBE_LOGGED = AtomicInteger(0)
    private val PROBE_HITS = AtomicInteger(0)

    @Volatile
    private var fastOn: Boolean = false

    @Volatile
    private var probeOn: Boolean = false

    @Volatile
    private var deferSet: Set<String> = HashSet()

    @Volatile
    private var bMethod: Method? = null

    /**
     * Queue size at the last enqueue; read only by done() for its summary.
     */
    @Volatile
    private var deferred: Int = 0

    @JvmStatic
    fun install(cl: ClassLoader) {
        try {
            t0 = SystemClock.elapsedRealtime()
            // Fast mode is off and probing on unless the properties say otherwise; see flag() for
            // how values are read.
            fastOn = flag("debug.nk.launch_fast", false)
            probeOn = flag("debug.nk.launch_probe", true)
            deferSet = resolveDeferSet()
            // With both off, no hook is registered and nothing is ever queued.
            if (!fastOn && !probeOn) {
                H.log(
                    Log.INFO, "NKGeo",
                    "event=launch_fast_skip reason=both_off",
                )
                return
            }

            var cls: Class<*>? = null
            var usedCls: String? = null
            for (name in CANDIDATES) {
                val c = H.cls(cl, name)
                if (c != null) { cls = c; usedCls = name; break }
            }
            if (cls == null) {
                H.log(
                    Log.WARN, "NKGeo",
                    "event=launch_fast_bypass reason=class_not_found tried=" + CANDIDATES.size,
                )
                return
            }

            var taskKeyParam: Class<*>? = null
            var bm: Method? = null
            // The first declared "b" with one parameter whose type name contains "taskkey",
            // compared without case, is chosen.
            for (m in cls.declaredMethods) {
                if ("b" != m.name) continue
                val ps = m.parameterTypes
                if (ps.size == 1 && ps[0].name.lowercase(Locale.US).contains("taskkey")) {
                    bm = m
                    taskKeyParam = ps[0]
                    break
                }
            }
            if (bm == null) {
                H.log(
                    Log.WARN, "NKGeo",
                    "event=launch_fast_bypass reason=no_taskkey_overload class=" + usedCls,
                )
                return
            }
            // bMethod is set before HOOK is registered, so a queued key never meets a null bMethod
            // in invoke.
            bm.isAccessible = true
            bMethod = bm

            H.hookSig(cls, "b", "amap_launch_task", HOOK, taskKeyParam)
            H.log(
                Log.INFO, "NKGeo",
                "event=launch_fast_install class=" + usedCls +
                    " defer=" + (if (fastOn) deferSet.size.toString() else "0") +
                    " tasks=" + join(deferSet) +
                    " probe=" + (if (probeOn) "1" else "0"),
            )
            // Triggers are armed only in fast mode; probe-only mode queues nothing, so it needs no
            // drain.
            if (fastOn) armReplayTriggers(cl)
        } catch (t: Throwable) {
            H.log(Log.WARN, "NKGeo", "event=launch_fast_bypass reason=install_fail", t)
        }
    }

    /**
     * Arms three drain triggers; DRAINED makes only the first one effective. The 4 s timer is
     * posted first, so it still runs if NewMapActivity is not found.
     */
    private fun armReplayTriggers(cl: ClassLoader) {
        try {
            Handler(Looper.getMainLooper()).postDelayed({ drain("timeout4s") }, 4000L)
        } catch (t: Throwable) {
            H.log(Log.WARN, "NKGeo", "event=launch_fast_no_timer", t)
        }
        try {
            val act = H.cls(cl, "com.autonavi.map.activity.NewMapActivity")
            if (act == null) {
                H.log(Log.WARN, "NKGeo", "event=launch_fast_bypass reason=no_newmap_class")
                return
            }
            // Uses "q" when H.method returns non-null for it, otherwise "F".
            val loadMapMethod = if (H.method(act, "q") != null) "q" else "F"
            H.hookSig(act, loadMapMethod, "amap_launch_after_loadmap",
                object : Hooker {
                    override fun intercept(chain: Chain): Any? {
                        // The original call runs first; drain is scheduled 1200 ms later, and
                        // posting errors are swallowed so the result still returns.
                        val r = chain.proceed()
                        try {
                            Handler(Looper.getMainLooper()).postDelayed({ drain("loadMap+1200") }, 1200L)
                        } catch (_: Throwable) {}
                        return r
                    }
                })
            H.hookSig(act, "postMapFirstFrameMsg", "amap_launch_first_frame",
                object : Hooker {
                    override fun intercept(chain: Chain): Any? {
                        val r = chain.proceed()
                        try {
                            // Runs drain on the calling thread; the replays themselves still go to
                            // the background thread.
                            drain("first_frame")
                        } catch (_: Throwable) {}
                        return r
                    }
                })
        } catch (t: Throwable) {
            H.log(Log.WARN, "NKGeo", "event=launch_fast_trigger_fail", t)
        }
    }

    /**
     * DRAINED is set before LOCK is taken, and HOOK re-checks it under LOCK, so no key can be
     * enqueued after the snapshot and left unreplayed.
     */
    internal fun drain(why: String) {
        if (!DRAINED.compareAndSet(false, true)) return
        var work: List<Any>
        synchronized(LOCK) {
            work = ArrayList(QUEUE)
            QUEUE.clear()
        }
        val n = work.size
        H.log("event=launch_fast_drain trigger=" + why + " n=" + n + " ms=" + since())
        if (n == 0) { done(); return }
        try {
            // A daemon thread at minimum priority does not keep the process alive and yields to UI
            // work.
            Thread({ replayAll(work) }, "nk-launch-replay").apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY
                start()
            }
        } catch (t: Throwable) {
            H.log(Log.WARN, "NKGeo", "event=launch_fast_thread_fail", t)
            // If the thread cannot start, every key is posted to the main thread with no delay, in
            // queue order.
            for (k in work) postMain(k, nameOf(k), 0)
            done()
        }
    }

    /**
     * Keys run in queue order. Main-thread names are staggered by (i+1)*40 ms, e.g. index 2 posts
     * at 120 ms; other keys run inline with a 25 ms pause after each.
     */
    private fun replayAll(work: List<Any>) {
        for ((i, k) in work.withIndex()) {
            val name = nameOf(k)
            if (name != null && MAIN_THREAD_REPLAY.contains(name)) {
                postMain(k, name, (i + 1) * 40L)
            } else {
                invoke(k, name)
                sleep(25)
            }
        }
        done()
    }

    /**
     * If posting throws, the task runs right away on the current thread.
     */
    private fun postMain(key: Any?, name: String?, delay: Long) {
        try {
            Handler(Looper.getMainLooper()).postDelayed({ invoke(key, name) }, delay)
        } catch (t: Throwable) {
            H.log(Log.WARN, "NKGeo", "event=launch_task_replay_fail name=" + name + " reason=post_fail")
            invoke(key, name)
        }
    }

    private fun invoke(key: Any?, name: String?) {
        val bm = bMethod
        // Calls the method statically with the saved key as its only argument; with no method, the
        // task counts as failed.
        if (bm == null) { FAILED.incrementAndGet(); return }
        val s = SystemClock.elapsedRealtime()
        try {
            bm.invoke(null, key)
            REPLAYED.incrementAndGet()
            H.log("event=launch_task_replay name=" + name + " ms=" + since() +
                " cost=" + (SystemClock.elapsedRealtime() - s))
        } catch (t: Throwable) {
            // One retry on the main thread per task name, then count it as failed.
            H.log(Log.WARN, "NKGeo", "event=launch_task_replay_error name=" + name + " err=" + t)
            // A null name skips the retry and counts as failed at once.
            if (name != null && RETRIED.add(name)) {
                postMain(key, name, 0)
            } else {
                FAILED.incrementAndGet()
            }
        }
    }

    private fun done() {
        H.log("event=launch_fast_done deferred=" + deferred +
            " replayed=" + REPLAYED.get() + " failed=" + FAILED.get() +
            " ms=" + since())
    }

    /**
     * Checks cheaply outside LOCK, then again inside it. A deferred call returns null to its
     * caller instead of the original result.
     */
    private val HOOK: Hooker = object : Hooker {
        override fun intercept(chain: Chain): Any? {
            var key: Any? = null
            var name: String? = null
            try {
                key = chain.getArg(0)
                name = nameOf(key)
            } catch (_: Throwable) {}

            if (fastOn && key != null && name != null &&
                !DRAINED.get() && deferSet.contains(name)
            ) {
                var queued = false
                synchronized(LOCK) {
                    // drain may set DRAINED between the outer check and here; a duplicate name
                    // also falls through to a normal proceed.
                    if (!DRAINED.get() && ENQUEUED.add(name)) {
                        QUEUE.add(key)
                        deferred = QUEUE.size
                        queued = true
                    }
                }
                if (queued) {
                    val n = DEFER_LOGGED.incrementAndGet()
                    // Only the first 40 deferrals are logged; the counter keeps rising.
                    if (n <= 40) {
                        H.log("event=launch_task_defer name=" + name + " ms=" + since() + " n=" + n)
                    }
                    return null
                }
            }

            if (!probeOn) return chain.proceed()

            val s = System.nanoTime()
            try {
                // Timed in finally, so calls that throw are still logged, and the exception still
                // propagates.
                return chain.proceed()
            } finally {
                try {
                    val ms = (System.nanoTime() - s) / 1_000_000L
                    val seq = PROBE_HITS.incrementAndGet()
                    // PROBE_HITS counts every call, so seq shows the call's position even after
                    // logging has stopped.
                    if (ms >= 0L && PROBE_LOGGED.get() < 60) {
                        PROBE_LOGGED.incrementAndGet()
                        H.log("event=launch_task name=" + name + " ms=" + ms + " seq=" + seq)
                    }
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Enums give their constant name, anything else toString; a throw gives null, and such a key
     * is never deferred.
     */
    private fun nameOf(key: Any?): String? = try {
        if (key == null) null else if (key is Enum<*>) key.name else key.toString()
    } catch (_: Throwable) { null }

    private fun since(): Long =
        if (t0 == 0L) 0L else SystemClock.elapsedRealtime() - t0

    private fun sleep(ms: Long) {
        try { Thread.sleep(ms) } catch (_: Throwable) {}
    }

    private fun join(set: Set<String>): String {
        val sb = StringBuilder()
        for (s in set) { if (sb.isNotEmpty()) sb.append(','); sb.append(s) }
        return sb.toString()
    }

    /**
     * The override is comma-separated, trimmed and uppercased, e.g. " init_media, ,preload_async"
     * gives INIT_MEDIA and PRELOAD_ASYNC; if no name remains, the defaults are used.
     */
    private fun resolveDeferSet(): Set<String> {
        val s = HashSet<String>()
        val over = prop("debug.nk.launch_fast.list")
        if (over != null && over.trim().isNotEmpty()) {
            for (part in over.split(",")) {
                val t = part.trim().uppercase(Locale.US)
                if (t.isNotEmpty()) s.add(t)
            }
            if (s.isNotEmpty()) {
                H.log(Log.INFO, "NKGeo", "event=launch_fast_list_override n=" + s.size + " tasks=" + join(s))
                return s
            }
        }
        s.addAll(DEFER_DEFAULT)
        return s
    }

    /**
     * A missing or blank value gives def; "0", "false", "off" or "no" give false, any other text
     * gives true, e.g. "yes" or "2".
     */
    private fun flag(key: String, def: Boolean): Boolean {
        val v = prop(key) ?: return def
        if (v.trim().isEmpty()) return def
        return when (v.trim().lowercase(Locale.US)) {
            "0", "false", "off", "no" -> false
            else -> true
        }
    }

    /**
     * Calls the hidden SystemProperties.get(String, String) by reflection with a null default; any
     * failure, or a non-String result, gives null.
     */
    private fun prop(key: String): String? = try {
        val c = Class.forName("android.os.SystemProperties")
        val m = c.getDeclaredMethod("get", String::class.java, String::class.java)
        m.isAccessible = true
        m.invoke(null, key, null) as? String
    } catch (_: Throwable) { null }
}
