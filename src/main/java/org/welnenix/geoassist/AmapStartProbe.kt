/*
 * Installs one-shot timing hooks on startup methods of the target app, each reporting how long its
 * first call took and when that call began relative to Perf.START. install checks the
 * debug.nk.start_probe property, then calls seg, segFirst, frameSeg and extra and adds up the hook
 * counts they return. The frameSeg hook also schedules postFirstFrame, which reports the next
 * Choreographer frame after that method returns. prop reads system properties by reflection, and
 * both flag and extra build on it.
 */
package org.welnenix.geoassist

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Modifier
import java.util.Locale

object AmapStartProbe {

    /**
     * Set before any other work, so a later install call returns at once even when the first one
     * threw or was switched off.
     */
    @Volatile private var installed = false
    /**
     * Holds the result of the debug.nk.start_probe check, which stays true when the property is
     * unset or unreadable.
     */
    @Volatile private var on = true
    private const val TAG = "NKGeo"

    @JvmStatic
    fun install(cl: ClassLoader) {
        if (installed) return
        installed = true
        try {
            on = flag("debug.nk.start_probe", true)
            if (!on) {
                H.log(Log.INFO, TAG, "event=start_probe skipped reason=prop_off")
                return
            }
            // n counts registered hooks: each seg-style helper returns 1 on success and 0 when the
            // class, method or module is absent or hooking throws, while extra returns its own
            // count.
            var n = 0
            n += seg(cl, "com.amap.jni.app.InterfaceAppImpl", "init", "seg1_native_init", Context::class.java)
            n += seg(cl, "com.amap.bundle.launch.common.OnDemandReceiver", "onApplicationCreated", "seg2a_ondemand", Context::class.java)
            n += seg(cl, "com.amap.bundle.pluginframework.components.PluginComponentManager", "init", "seg2b_component_mgr", Application::class.java)
            // segFirst tries each name in order, here onActivityCreate then o, and hooks the first
            // one declared with a single Bundle parameter.
            n += segFirst(cl, "com.autonavi.map.activity.NewMapActivity", arrayOf("onActivityCreate", "o"), "seg3_activity_o", Bundle::class.java)
            n += segFirst(cl, "com.autonavi.map.activity.NewMapActivity", arrayOf("onActivityNewIntent", "G"), "seg3b_activity_G", Intent::class.java)
            // javaPrimitiveType is the primitive boolean class, so only loadMainMap(boolean)
            // matches and an overload taking a boxed Boolean does not.
            n += seg(cl, "com.autonavi.map.activity.NewMapActivity", "loadMainMap", "seg4a_load_main_map", Boolean::class.javaPrimitiveType!!)
            n += frameSeg(cl)
            n += extra(cl)
            H.log(Log.INFO, TAG, "event=start_probe installed hooks=$n")
        } catch (t: Throwable) {
            H.log(Log.WARN, TAG, "event=start_probe failed", t)
        }
    }

    /** Hook the declared method with these parameters and time its first call. Skipped if abstract. */
    private fun seg(cl: ClassLoader, cls: String, method: String, name: String, vararg params: Class<*>): Int {
        // getDeclaredMethod searches only this class itself, so a method that is only inherited
        // from a superclass is reported as seg_missing.
        return try {
            val c = H.cls(cl, cls) ?: run {
                H.log(Log.INFO, TAG, "event=seg_missing name=$name class=$cls"); return 0
            }
            val m = try {
                c.getDeclaredMethod(method, *params)
            } catch (e: NoSuchMethodException) {
                H.log(Log.INFO, TAG, "event=seg_missing name=$name sig=$method"); return 0
            }
            if (Modifier.isAbstract(m.modifiers)) {
                H.log(Log.INFO, TAG, "event=seg_skip name=$name reason=abstract"); return 0
            }
            // With no module there is nothing to register with, so this returns 0 without logging
            // anything.
            val module = H.module ?: return 0
            module.hook(m).setId("probe_$name").setExceptionMode(XposedInterface.ExceptionMode.DEFAULT)
                .intercept(object : XposedInterface.Hooker {
                    // done belongs to this one hooker, so each segment reports only its first call
                    // and every later call goes straight through.
                    private var done = false
                    override fun intercept(chain: XposedInterface.Chain): Any? {
                        if (done) return chain.proceed()
                        val t0 = System.nanoTime()
                        // Taken before the call, so at_ms marks when the segment began, in uptime
                        // milliseconds after Perf.START.
                        val at = SystemClock.uptimeMillis() - Perf.START
                        // The finally block reports even when the call throws, and the exception
                        // still reaches the caller; ms is truncated, e.g. 2,999,999 ns gives 2.
                        try { return chain.proceed() } finally {
                            done = true
                            val ms = (System.nanoTime() - t0) / 1_000_000L
                            H.log(Log.INFO, TAG, "event=seg name=$name ms=$ms at_ms=$at thread=${Thread.currentThread().name}")
                        }
                    }
                })
            1
        } catch (t: Throwable) {
            H.log(Log.WARN, TAG, "event=seg_hook_failed name=$name", t); 0
        }
    }

    private fun segFirst(cl: ClassLoader, cls: String, methods: Array<String>, name: String, vararg params: Class<*>): Int {
        // If the class or every candidate name is missing, this falls back to seg with the first
        // name, which logs seg_missing; with names [onActivityCreate, o] and only o declared, o is
        // hooked.
        val c = H.cls(cl, cls) ?: return seg(cl, cls, methods[0], name, *params)
        for (mn in methods) {
            try { c.getDeclaredMethod(mn, *params); return seg(cl, cls, mn, name, *params) } catch (_: NoSuchMethodException) { }
        }
        return seg(cl, cls, methods[0], name, *params)
    }

    /** seg4b: time NewMapActivity.q (or F), then the first frame after it via Choreographer. */
    private fun frameSeg(cl: ClassLoader): Int {
        return try {
            val c = H.cls(cl, "com.autonavi.map.activity.NewMapActivity") ?: return 0
            val module = H.module ?: return 0
            val m = try {
                // Tries q first; if F is also absent, that NoSuchMethodException reaches the outer
                // catch, which logs seg_hook_failed and returns 0.
                c.getDeclaredMethod("q")
            } catch (e: NoSuchMethodException) {
                c.getDeclaredMethod("F")
            }
            module.hook(m)
                .setId("probe_seg4b_F")
                .setExceptionMode(XposedInterface.ExceptionMode.DEFAULT)
                .intercept(object : XposedInterface.Hooker {
                    private var done = false
                    override fun intercept(chain: XposedInterface.Chain): Any? {
                        if (done) return chain.proceed()
                        val t0 = System.nanoTime()
                        val at = SystemClock.uptimeMillis() - Perf.START
                        try {
                            return chain.proceed()
                        } finally {
                            done = true
                            val ms = (System.nanoTime() - t0) / 1_000_000L
                            H.log(Log.INFO, TAG, "event=seg name=seg4b_F ms=$ms at_ms=$at thread=${Thread.currentThread().name}")
                            // at + ms is where the call ended on the Perf.START timeline, e.g.
                            // at=1200 and ms=350 give 1550, so the frame log can report the gap
                            // after it.
                            postFirstFrame(at + ms)
                        }
                    }
                })
            1
        } catch (t: Throwable) {
            H.log(Log.WARN, TAG, "event=seg_hook_failed name=seg4b_F", t); 0
        }
    }

    /** Log the first frame after seg4b ends, with the gap since its end. */
    private fun postFirstFrame(afterMs: Long) {
        try {
            // Choreographer.getInstance belongs to the calling thread and needs a Looper, so the
            // callback runs on the thread that ran the hooked method; on a thread without one,
            // getInstance throws and the failure is logged.
            Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
                private var done = false
                override fun doFrame(frameTimeNanos: Long) {
                    if (done) return
                    done = true
                    try {
                        val at = SystemClock.uptimeMillis() - Perf.START
                        // ms is fixed at 0 because a frame is a single point; a frame at 1600
                        // after an end at 1550 gives since_F_end_ms=50.
                        H.log(Log.INFO, TAG, "event=seg name=first_frame ms=0 at_ms=$at since_F_end_ms=${at - afterMs}")
                    } catch (_: Throwable) { }
                }
            })
        } catch (t: Throwable) {
            H.log(Log.WARN, TAG, "event=seg_hook_failed name=first_frame", t)
        }
    }

    /** Optional extra segments from debug.nk.start_probe.extra = comma list of com.foo.Bar#methodName */
    private fun extra(cl: ClassLoader): Int {
        // Nothing is hooked when the property is unset, unreadable or blank.
        val spec = prop("debug.nk.start_probe.extra")?.takeIf { it.isNotBlank() } ?: return 0
        var n = 0
        for (entry in spec.split(",")) {
            val e = entry.trim()
            if (e.isEmpty()) continue
            val hash = e.indexOf('#')
            // Skips entries with no #, a leading # or a trailing #, such as #run or com.x.Y#; the
            // split is at the first #, so com.x.Y#a#b targets a method named a#b.
            if (hash <= 0 || hash == e.length - 1) continue
            val cls = e.substring(0, hash)
            val mn = e.substring(hash + 1)
            try {
                val c = H.cls(cl, cls) ?: continue
                val module = H.module ?: continue
                // Takes the first declared method with that name whatever its parameters, so which
                // overload gets hooked follows the order of declaredMethods, which Java does not
                // specify.
                val m = c.declaredMethods.firstOrNull { it.name == mn } ?: continue
                // For com.x.Bar#run this gives extra_Bar_run and the hook id probe_extra_Bar_run.
                val name = "extra_" + c.simpleName + "_" + mn
                module.hook(m).setId("probe_$name").setExceptionMode(XposedInterface.ExceptionMode.DEFAULT)
                    .intercept(object : XposedInterface.Hooker {
                        private var done = false
                        override fun intercept(chain: XposedInterface.Chain): Any? {
                            if (done) return chain.proceed()
                            val t0 = System.nanoTime()
                            val at = SystemClock.uptimeMillis() - Perf.START
                            try { return chain.proceed() } finally {
                                done = true
                                H.log(Log.INFO, TAG, "event=seg name=$name ms=${(System.nanoTime() - t0) / 1_000_000L} at_ms=$at")
                            }
                        }
                    })
                n++
            } catch (t: Throwable) {
                H.log(Log.WARN, TAG, "event=seg_hook_failed name=extra_$e", t)
            }
        }
        return n
    }

    /**
     * Matching is case-insensitive after trimming: OFF or " no " give false, an empty value gives
     * def, and any other text such as 2 gives true.
     */
    private fun flag(key: String, def: Boolean): Boolean {
        val v = prop(key) ?: return def
        return when (v.trim().lowercase(Locale.US)) {
            "0", "false", "off", "no" -> false
            "" -> def
            else -> true
        }
    }

    /**
     * Passes null as the default to SystemProperties.get(key, def); any reflection failure, or a
     * result that is not a String, makes this return null.
     */
    private fun prop(key: String): String? = try {
        val sp = Class.forName("android.os.SystemProperties")
        val get = sp.getDeclaredMethod("get", String::class.java, String::class.java)
        get.isAccessible = true
        (get.invoke(null, key, null) as? String)
    } catch (t: Throwable) { null }
}
