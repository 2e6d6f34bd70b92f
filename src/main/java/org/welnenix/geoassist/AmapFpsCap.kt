/*
 * Caps the map engine's frame rate to a configured value by hooking its fps setters and frame
 * callbacks. target() is the single source of the cap, cached for a second, and 0 means every hook
 * leaves the app's own behaviour in place. The setter hooks get a supplier of the current cap
 * through AmapHookArgs, the advised fps is answered with the cap, and a Pacer on the render-frame
 * callback parks the calling thread between frames when it is not the main thread. A second Pacer
 * on the choreographer frame callback only measures and logs the real frame rate. The installed
 * flag lets the hooks go in at most once.
 */
package org.welnenix.geoassist

import android.os.Looper
import android.os.SystemClock
import android.util.Log

import io.github.libxposed.api.XposedInterface

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.LockSupport

/**
 * Render frame-rate cap for the map engine: the fps setters are clamped to target(),
 * GLMapEngine.OnEGLRenderFrame is paced off the main thread, AChoreographer.doFrame
 * is only measured, and VMapSceneWrapper's render fps setters are clamped as well.
 */
object AmapFpsCap {

    /**
     * Also the fallback whenever the configured value falls outside MIN_TARGET..MAX_TARGET.
     */
    const val DEFAULT_TARGET = 60
    private const val MIN_TARGET = 30
    private const val MAX_TARGET = 240
    /**
     * target() rereads the config at most once per second; invalidate() forces the next call to
     * reread it.
     */
    private const val TARGET_TTL_MS = 1_000L
    /**
     * Length of a measuring window; each Pacer logs at most one sample per window.
     */
    private const val SAMPLE_WINDOW_MS = 1_500L

    private val installed = AtomicBoolean(false)

    @Volatile private var cachedTarget = 0
    @Volatile private var cachedAt = -1L

    /** 0 = noop (stock uncapped); else the fps the hooks cap the app to. */
    @JvmStatic
    fun target(): Int {
        val now = SystemClock.uptimeMillis()
        // Within the TTL the cached value is returned with no config access.
        if (now - cachedAt < TARGET_TTL_MS) return cachedTarget
        var t = 0
        try {
            if (AmapTuneGate.on("amap_fps_on")) {
                // With the gate on, whatever AmapTuneGate.target returns for the configured value
                // (default 60) is range-checked: 90 stays 90, while 500 or 24 becomes 60.
                val raw = AmapTuneGate.target(Config.getInt("amap_fps_target", DEFAULT_TARGET))
                t = if (raw in MIN_TARGET..MAX_TARGET) raw else DEFAULT_TARGET
            }
        } catch (t2: Throwable) { /* 0 = noop */ }
        cachedTarget = t
        cachedAt = now
        return t
    }

    /** Drops the cached target so the next target() rereads the config. */
    @JvmStatic
    fun invalidate() {
        cachedAt = -1L
    }

    @JvmStatic
    fun install(cl: ClassLoader) {
        // The cheap check skips the class lookup after a successful install. The compareAndSet
        // below lets only one caller continue, and a missing engine class leaves the flag false so
        // a later call can try again.
        if (installed.get()) return
        val cGl = H.cls(cl, "com.autonavi.jni.ae.gmap.GLMapEngine")
            ?: run {
                H.log(Log.WARN, "NKGeo", "event=anchor_miss feature=fps name=com.autonavi.jni.ae.gmap.GLMapEngine")
                return
            }
        if (!installed.compareAndSet(false, true)) return

        // clamp the (idx, fps) setters to target; no value while target is 0
        val fps = AmapHookArgs.Value { target().takeUnless { it == 0 } }
        H.hookSig(cGl, "setMaxFps", "amap_fps_setMaxFps", AmapHookArgs.arg(1, fps), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        H.hookSig(cGl, "setMinFps", "amap_fps_setMinFps", AmapHookArgs.arg(1, fps), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        H.hookSig(cGl, "setRenderFps", "amap_fps_setRenderFps", AmapHookArgs.arg(1, fps), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        H.hookSig(cGl, "setViewRenderFps", "amap_fps_setViewRenderFps", AmapHookArgs.arg(1, fps), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        H.hookSig(cGl, "setRenderFpsWithTimer", "amap_fps_setRenderFpsWithTimer",
            AmapHookArgs.argPlusFlag(1, fps, 2), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
        // keep the engine's fps controller disabled while a cap is active
        H.hookSig(cGl, "setFpsControllerEnable", "amap_fps_setFpsControllerEnable",
            AmapHookArgs.arg(1, AmapHookArgs.Value { false.takeUnless { target() == 0 } }),
            Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
        // the engine's auto frame-drop callback is suppressed while a cap is active
        H.hookSig(cGl, "OnEGLAutoDropFrame", "amap_fps_OnEGLAutoDropFrame",
            XposedInterface.Hooker { chain -> if (target() == 0) chain.proceed() else null },
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
        H.hookSig(cGl, "getAdviseFPS", "amap_fps_getAdviseFPS",
            object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    // Read on every call, so a cap change takes effect within the target TTL.
                    val t = target()
                    return if (t == 0) chain.proceed() else t
                }
            }, Int::class.javaPrimitiveType)
        // the pacer: paces render frames when called off the main thread
        H.hookSig(cGl, "OnEGLRenderFrame", "amap_fps_OnEGLRenderFrame", Pacer(pace = true, source = "egl"),
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)

        // choreographer frames are measured only, never paced
        val cChor = H.cls(cl, "com.autonavi.jni.ae.gmap.vsync.AChoreographer")
        if (cChor == null) {
            H.log(Log.WARN, "NKGeo", "event=anchor_miss feature=fps name=com.autonavi.jni.ae.gmap.vsync.AChoreographer")
        } else {
            H.hookSig(cChor, "doFrame", "amap_fps_doFrame", Pacer(pace = false, source = "choreographer"),
                Long::class.javaPrimitiveType)
        }

        // scene-level render fps setters
        val cVmap = H.cls(cl, "com.autonavi.jni.vmap.dsl.VMapSceneWrapper")
        if (cVmap == null) {
            H.log(Log.WARN, "NKGeo", "event=anchor_miss feature=fps name=com.autonavi.jni.vmap.dsl.VMapSceneWrapper")
            // By this point the engine hooks are in and the flag is set, so a missing scene class
            // is not retried.
            return
        }
        H.hookSig(cVmap, "setMaxRenderFPS", "amap_fps_setMaxRenderFPS", AmapHookArgs.arg(1, fps), String::class.java, Int::class.javaPrimitiveType)
        H.hookSig(cVmap, "setMinRenderFPS", "amap_fps_setMinRenderFPS", AmapHookArgs.arg(1, fps), String::class.java, Int::class.javaPrimitiveType)
        // This setter takes fps as its only argument, hence index 0.
        H.hookSig(cVmap, "setGlobalMaxRenderFPS", "amap_fps_setGlobalMaxRenderFPS", AmapHookArgs.arg(0, fps), Int::class.javaPrimitiveType)
    }

    /**
     * One instance per hooked method, with unsynchronized state. The first calling thread fixes
     * the main-thread decision for the life of the instance.
     */
    private class Pacer(
        private val pace: Boolean,
        private val source: String,
    ) : XposedInterface.Hooker {
        private var nextAt = 0L          // next absolute frame deadline (catch-up, no drift)
        private var lastReported = -1    // last fps that was logged
        private var frames = 0
        private var windowStart = 0L
        private var onMainThread: Boolean? = null
        private var threadLogged = false

        override fun intercept(chain: XposedInterface.Chain): Any? {
            val t = target()
            val now = System.nanoTime()
            // not pacing -> clear the deadline so no stale phase is kept
            if (!pace || t <= 0 || mainThread()) {
                nextAt = 0L
            } else {
                // Frame interval in nanoseconds; at a target of 60 it is 16,666,666.
                val interval = 1_000_000_000L / t
                // >8 intervals behind = stale phase -> restart clean rather than sprint
                if (nextAt == 0L || now - nextAt > interval * 8) nextAt = now
                // For example, right after a restart wait equals one full interval, so the thread
                // parks for about 16.7 ms at 60 fps. A frame that already took longer than the
                // interval gets wait ≤ 0 and is not delayed at all.
                val wait = nextAt + interval - now
                if (wait > 0 && wait <= interval) {
                    LockSupport.parkNanos(wait)   // park at most one interval
                    nextAt += interval
                } else if (wait <= 0) {
                    nextAt = now                  // at capacity: don't bank a burst
                } else {
                    nextAt += interval            // phase far ahead: free-run one interval
                }
            }
            // Logged once per Pacer, from whichever thread calls first.
            if (!threadLogged) {
                threadLogged = true
                H.log(Log.INFO, "NKGeo", "event=fps_source src=$source thread=${Thread.currentThread().name}"
                    + " pacing=${pace && t > 0 && !mainThread()} target=$t")
            }
            sample(t, now)
            return chain.proceed()
        }

        /**
         * When the looper check throws, the thread is treated as main, which turns pacing off.
         */
        private fun mainThread(): Boolean {
            onMainThread?.let { return it }
            val v = try {
                Looper.myLooper() == Looper.getMainLooper()
            } catch (t: Throwable) {
                true
            }
            onMainThread = v
            return v
        }

        private fun sample(target: Int, now: Long) {
            // The first call only opens the window and is not counted.
            if (windowStart == 0L) {
                windowStart = now; frames = 0; return
            }
            frames++
            val span = now - windowStart
            if (span < SAMPLE_WINDOW_MS * 1_000_000) return
            // For example, 90 frames over 1,500,000,000 ns rounds to 60 fps.
            val fps = Math.round(frames * 1e9 / span).toInt()
            val ms = (span / 1_000_000L).toInt()
            // active: every window; idle (target 0): log only on a change so logcat can
            // still see the unhooked rate
            if (target > 0 || fps != lastReported) {
                lastReported = fps
                H.log(Log.INFO, "NKGeo", "event=fps_sample src=$source frames=$frames fps=$fps window_ms=$ms target=$target")
            }
            // The window restarts after every completed span, whether or not a line was logged.
            windowStart = now; frames = 0
        }
    }
}
