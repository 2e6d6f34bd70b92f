/*
 * Stops the host's AnalyticsMgr from initialising when the "track_off" gate allows it. init is
 * replaced by a hooker that returns null without running the original, and checkInit is made to
 * answer false. A missing class or a failed hook is only logged.
 */
package org.welnenix.geoassist

import android.app.Application

import io.github.libxposed.api.XposedInterface

import kotlin.jvm.JvmStatic

object AmapTrack {
    private const val CLS_MGR = "com.alibaba.analytics.AnalyticsMgr"

    private val BLOCK_INIT = object : XposedInterface.Hooker {
        // Only the first blocked init is logged. The logging sits in its own try, so a failure
        // there cannot reach the host's call.
        private var reported = false

        override fun intercept(chain: XposedInterface.Chain): Any? {
            try {
                if (!reported) {
                    reported = true
                    H.log(android.util.Log.INFO, "NKGeo", "event=track_blocked method=AnalyticsMgr.init")
                }
            } catch (_: Throwable) {
            }
            return null
        }
    }

    private val BLOCK_CHECK = object : XposedInterface.Hooker {
        override fun intercept(chain: XposedInterface.Chain): Any? {
            // chain.proceed is never called, so the host's checkInit body does not run.
            return false
        }
    }

    @JvmStatic
    fun install(cl: ClassLoader) {
        if (!Config.installGate("track_off")) {
            H.log(android.util.Log.INFO, "NKGeo", "event=hook_skipped key=track_off reason=switch_off")
            return
        }
        try {
            val mgr = H.cls(cl, CLS_MGR)
            if (mgr == null) {
                H.log(android.util.Log.WARN, "NKGeo", "event=anchor_miss anchor=AnalyticsMgr")
                return
            }
            H.hookSig(mgr, "init", "amap_track_init", BLOCK_INIT, Application::class.java)
            H.hookSig(mgr, "checkInit", "amap_track_check", BLOCK_CHECK)
        } catch (t: Throwable) {
            H.log(android.util.Log.WARN, "NKGeo", "event=track_failed reason=${t.javaClass.simpleName}")
        }
    }
}
