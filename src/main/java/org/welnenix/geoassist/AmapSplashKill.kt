/*
 * Suppresses the host's splash screen in four independent ways: blocking the requester's
 * attemptRequestData overloads, blocking the realtime splash fetch paths, making the image and
 * video views' getSplashView return null, and deleting cached splash files once a host context
 * exists. install wires all four. Each installer tries candidate classes by plain and short names,
 * checks their method shapes, and logs a miss rather than failing. Every hooker checks
 * Config.visible("alimama_splash_off") on each call, so when that is false the original call
 * proceeds. The reported set makes each label log only the first time it is blocked.
 */
package org.welnenix.geoassist

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import io.github.libxposed.api.XposedInterface
import java.io.File
import java.util.Collections
import java.util.HashSet

object AmapSplashKill {
    /**
     * True only when both void overloads, attemptRequestData(int) and attemptRequestData(int,
     * boolean), are declared; a missing method throws and yields false.
     */
    @JvmStatic fun requesterShape(owner: Class<*>?) = try {
        owner != null &&
            owner.getDeclaredMethod("attemptRequestData", Int::class.javaPrimitiveType).returnType == Void.TYPE &&
            owner.getDeclaredMethod("attemptRequestData", Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType).returnType == Void.TYPE
    } catch (_: Throwable) { false }

    /**
     * Requires a Runnable declaring a (String, String) constructor and a void run(); any missing
     * member throws, which yields false.
     */
    @JvmStatic fun realtimeShape(owner: Class<*>?) = try {
        owner != null && Runnable::class.java.isAssignableFrom(owner) &&
            owner.getDeclaredConstructor(String::class.java, String::class.java) != null &&
            owner.getDeclaredMethod("run").returnType == Void.TYPE
    } catch (_: Throwable) { false }
    private const val CLS_SERVICE = "com.autonavi.minimap.impl.SplashScreenServiceImpl"
    private const val CLS_REALTIME_FETCHER = "com.autonavi.minimap.RealTimeSplashFetcher"
    private const val CLS_REALTIME_FETCHER_V2 = "com.autonavi.minimap.RealTimeSplashFetcherV2"
    /**
     * Candidate names for the realtime task; only the first one that loads and passes
     * realtimeShape is hooked.
     */
    private val REALTIME_TASKS = arrayOf("yc5", "wo5")
    private val REQUESTERS = arrayOf("com.autonavi.minimap.net.Requester", "ah5", "ys5")
    /**
     * Matched against the name of getSplashView's second parameter, so the item class itself never
     * has to be loaded.
     */
    private val ITEM_NAMES = setOf("com.autonavi.minimap.SplashItem", "k66", "fj6")
    /**
     * Synchronized because hookers can fire on different threads while adding keys.
     */
    private val reported: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    @JvmStatic fun install(cl: ClassLoader) {
        // The installers do not depend on one another, so a miss in one still lets the others run;
        // the purge is only scheduled here.
        installRequester(cl); installRealtime(cl); installRenderer(cl); schedulePurge()
        H.log(Log.INFO, "NKGeo", "event=splash_kill_installed requester+realtime+renderer+purge")
    }

    private fun installRequester(cl: ClassLoader) {
        // Candidate names cover plain and obfuscated builds; the first with the expected shape wins
        val c = REQUESTERS.mapNotNull { H.cls(cl, it) }.firstOrNull(::requesterShape) ?: return H.log(Log.WARN, "NKGeo", "event=splash_kill_miss anchor=SplashRequester")
        H.log("event=splash_requester_anchor class=${c.name}")
        // Both overloads return void, so the null returned by block stands in for skipping the
        // body.
        H.hookSig(c, "attemptRequestData", "amap_splash_requester_int", block("SplashRequester.attemptRequestData(I)"), Int::class.javaPrimitiveType!!)
        H.hookSig(c, "attemptRequestData", "amap_splash_requester_int_bool", block("SplashRequester.attemptRequestData(I,Z)"), Int::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!)
    }

    private fun installRealtime(cl: ClassLoader) {
        // A missing service is logged but not returned on, so the fetcher hooks below still get
        // their chance.
        val svc = H.cls(cl, CLS_SERVICE) ?: run { H.log(Log.WARN, "NKGeo", "event=splash_kill_miss anchor=SplashScreenServiceImpl"); null }
        if (svc != null) {
            H.hookSig(svc, "a", "amap_splash_realtime_static", block("SplashScreenServiceImpl.a()"))
            H.hookSig(svc, "fetchRealTime", "amap_splash_realtime", block("SplashScreenServiceImpl.fetchRealTime()"))
        }
        // Counts only fetcher and task hooks; the two service hooks above do not set it.
        var installed = false
        H.cls(cl, CLS_REALTIME_FETCHER)?.let {
            if (H.method(it, "g") != null) { H.log("event=splash_realtime_anchor class=${it.name}"); H.hookSig(it, "g", "amap_splash_realtime_g", block("${it.name}.g()")); installed = true }
        }
        H.cls(cl, CLS_REALTIME_FETCHER_V2)?.let {
            if (H.method(it, "b") != null) { H.hookSig(it, "b", "amap_splash_realtime_v2_b", block("${it.name}.b()")); installed = true }
        }
        H.cls(cl, "$CLS_REALTIME_FETCHER_V2\$a")?.let {
            if (H.method(it, "run") != null) { H.hookSig(it, "run", "amap_splash_realtime_v2_run", block("${it.name}.run()")); installed = true }
        }
        REALTIME_TASKS.mapNotNull { H.cls(cl, it) }.firstOrNull(::realtimeShape)?.let {
            H.log("event=splash_realtime_anchor class=${it.name}"); H.hookSig(it, "run", "amap_splash_realtime_run", block("${it.name}.run()")); installed = true
        }
        if (!installed) H.log("event=splash_kill_miss anchor=realtime_task native_kept=true")
    }

    private fun installRenderer(cl: ClassLoader) {
        // Without the listener class no getSplashView signature can be matched, so neither view is
        // hooked.
        val listener = H.cls(cl, "com.autonavi.minimap.listener.IEventListener") ?: return H.log(Log.WARN, "NKGeo", "event=splash_kill_miss anchor=renderer_signature listener=false")
        listOf(
            "com.autonavi.minimap.view.ImageSplashView" to "amap_splash_view_image",
            "com.autonavi.minimap.view.VideoSplashView" to "amap_splash_view_video",
        ).forEach { (cls, id) ->
            val c = H.cls(cl, cls) ?: return@forEach
            // getSplashView(Context, <splash item>, IEventListener) returning a View
            val target = c.declaredMethods.firstOrNull {
                it.name == "getSplashView" && it.parameterTypes.size == 3 &&
                    it.parameterTypes[0] == Context::class.java && it.parameterTypes[1].name in ITEM_NAMES &&
                    it.parameterTypes[2] == listener && View::class.java.isAssignableFrom(it.returnType)
            } ?: return@forEach H.log("event=splash_kill_miss anchor=$cls native_kept=true")
            // Uses the parameter type actually found, so the hook matches whichever item class
            // name this build carries.
            val sig = arrayOf(Context::class.java, target.parameterTypes[1], listener)
            H.log("event=splash_renderer_anchor class=$cls item=${sig[1].name}")
            // The label uses the simple class name, for example "getSplashView:ImageSplashView".
            H.hookSig(c, "getSplashView", id, nullView("getSplashView:${cls.substringAfterLast('.')}"), *sig)
        }
    }

    private fun schedulePurge() {
        try {
            // tries is captured by the runnable and is only touched on the main thread.
            val main = Handler(Looper.getMainLooper())
            var tries = 0
            // Wait for the host context, retrying every 500 ms up to 20 times
            val task = object : Runnable {
                override fun run() {
                    // With a context present the task ends whether or not the flag is on; without
                    // one it reposts, giving up once tries reaches 21, about 10 s (20 × 500 ms)
                    // after the first attempt.
                    Config.hostCtx()?.let { if (Config.visible("alimama_splash_off")) purge(it) } ?: run {
                        if (++tries <= 20) main.postDelayed(this, 500L) else H.log(Log.WARN, "NKGeo", "event=splash_cache_purge_skip reason=no_context")
                    }
                }
            }
            main.post(task)
        } catch (t: Throwable) { H.log(Log.WARN, "NKGeo", "event=splash_cache_purge_fail reason=${t.javaClass.simpleName}") }
    }

    /**
     * The purge runs on its own thread to keep file I/O off the main looper.
     */
    private fun purge(context: Context) = Thread({
        var files = 0; var bytes = 0L
        try {
            // The flag is checked again on the worker thread before any deletion.
            if (!Config.visible("alimama_splash_off")) return@Thread
            // Cached splash images and videos are stored as i_* / v_* files
            File(context.filesDir, "splash").takeIf(File::isDirectory)?.listFiles()?.forEach { f ->
                if (f.isFile && (f.name.startsWith("i_") || f.name.startsWith("v_"))) {
                    // Length is read before deleting, and files and bytes only count successful
                    // deletes.
                    val len = f.length()
                    if (f.delete()) { files++; bytes += len }
                }
            }
            H.log(Log.INFO, "NKGeo", "event=splash_cache_purged files=$files bytes=$bytes")
        } catch (t: Throwable) { H.log(Log.WARN, "NKGeo", "event=splash_cache_purge_fail reason=${t.javaClass.simpleName} files=$files") }
    }, "nk-splash-purge").start()

    /**
     * Returning null replaces the original call outright, which suits the void requester and
     * fetcher methods.
     */
    private fun block(label: String) = object : XposedInterface.Hooker {
        override fun intercept(chain: XposedInterface.Chain): Any? {
            if (!Config.visible("alimama_splash_off")) return chain.proceed()
            if (once(label)) H.log(Log.INFO, "NKGeo", "event=splash_kill_blocked target=$label")
            return null
        }
    }

    /**
     * Returning null from getSplashView leaves the caller with no view to show.
     */
    private fun nullView(label: String) = object : XposedInterface.Hooker {
        override fun intercept(chain: XposedInterface.Chain): Any? {
            if (!Config.visible("alimama_splash_off")) return chain.proceed()
            if (once(label)) H.log(Log.INFO, "NKGeo", "event=splash_kill_noview target=$label")
            return null
        }
    }

    /**
     * True only the first time a key is added, so repeated hits are not logged again.
     */
    private fun once(key: String) = reported.add(key)
}
