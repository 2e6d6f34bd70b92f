/*
 * Decides whether and when to patch the host map app from inside its own process, then keeps the
 * patched UI in step with settings. Control runs from onModuleLoaded, which records the process
 * name and may hook Application creation early, through onPackageReady or that hook into
 * installFromHost. installFromHost checks the package, process and class loader, then hands off to
 * installSelf, which claims UI ownership and runs the feature installers. INSTALLED and
 * CONTEXT_HOOKED let each stage succeed at most once even when several entry paths fire. After
 * install, an onResume hook and onConfigChanged merge refresh requests onto the main thread.
 */
package org.welnenix.tgeo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.lang.reflect.Method
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import org.welnenix.core.AppSlimmer
import org.welnenix.core.EmbeddedSettingsPolicy
import org.welnenix.core.HostPrefs

/**
 * 模块入口：
 *
 * onModuleLoaded：缓存 [XposedModule] 与进程名；宿主主进程提前挂 Instrumentation#callApplicationOnCreate 捕获上下文。
 *
 * onPackageReady：判包后在宿主主进程内安装。
 *
 * Activity#onResume 时若配置有变化，经 [onConfigChanged] 触发 UI 刷新。
 */
object MainHook {

    const val TAG = "NKTGeo"
    const val PKG_TMAP = "com.tencent.map"
    const val PKG_SELF = "org.welnenix.geoassist"
    /**
     * Set to "1" when the framework name contains lspatch; installSelf reads it back as one sign
     * that the process is embedded.
     */
    private const val EMBEDDED_PROCESS = "org.welnenix.geoassist.tgeo.embedded"
    /**
     * System property key written by claimUi; its value is the framework name of the first loader
     * to take the UI, and its presence makes later loaders in the same process back off.
     */
    private const val UI_OWNER = "org.welnenix.geoassist.tgeo.ui.owner"

    /**
     * Written once in onModuleLoaded; every process check treats null as the main process.
     */
    @Volatile private var sProcess: String? = null
    private val INSTALLED = AtomicBoolean(false)
    private val CONTEXT_HOOKED = AtomicBoolean(false)
    private val MAIN = Handler(Looper.getMainLooper())
    private val REFRESH_LOCK = Any()
    /**
     * Guarded by REFRESH_LOCK; true while a REFRESH post is queued, so a burst of changes produces
     * one refresh.
     */
    private var refreshPending = false
    private val REFRESH = Runnable {
        // Cleared before the refreshes run, so a change arriving during them schedules another
        // pass instead of being lost.
        synchronized(REFRESH_LOCK) { refreshPending = false }
        TmapTabBar.refresh(); TmapTools.refresh(); TmapHomeFav.refresh()
        TmapHomeBanner.refresh()
        TmapLookAndLook.refresh()
        TmapMapIcons.refresh(); TmapPoi.refresh(); TmapSeekChips.refresh()
    }

    @JvmStatic
    fun onModuleLoaded(mod: XposedModule, param: XposedModuleInterface.ModuleLoadedParam) {
        sProcess = param.processName
        H.module = mod
        val embedded = mod.frameworkName.contains("lspatch", ignoreCase = true)
        if (embedded) System.setProperty(EMBEDDED_PROCESS, "1")
        H.log(Log.INFO, TAG, "event=module_loaded process=" + sProcess +
            " api=" + mod.apiVersion + " framework=" + mod.frameworkName)
        installEarlyContextHook()
    }

    /** 仅宿主主进程（不含 ":" 子进程）提前挂上下文捕获。 */
    private fun installEarlyContextHook() {
        val proc = sProcess
        // A child process named PKG_TMAP plus a ":" suffix fails the equality test, so only the
        // main process gets the early hook.
        if (proc != null && proc == PKG_TMAP && !proc.contains(":")) installContextHook()
    }

    @JvmStatic
    fun onPackageReady(mod: XposedModule, param: XposedModuleInterface.PackageReadyParam) {
        val pkg = param.packageName ?: return
        val process = sProcess
        when (pkg) {
            PKG_SELF -> {
                H.log(Log.INFO, TAG, "self process loaded (no hooks installed)")
            }
            PKG_TMAP -> {
                // A null process name passes this check and is handled as the main process.
                if (process != null && process != PKG_TMAP) {
                    H.log(Log.INFO, TAG, "event=skip_subprocess process=$process")
                    return
                }
                installContextHook()
                val host = HostPrefs.hostContext()
                // The Application-creation hook installed just above calls installFromHost later,
                // once the host context exists.
                if (host == null) {
                    H.log(Log.INFO, TAG, "event=install_deferred reason=await_host_application via=dispatcher")
                    return
                }
                installFromHost(host)
            }
        }
    }

    @JvmStatic
    fun installFromHost(host: Context?) {
        if (host == null) return
        // A context whose packageName throws is skipped rather than crashing the hook.
        val pkg = runCatching { host.packageName }.getOrNull() ?: return
        if (pkg != PKG_TMAP) return
        val process = sProcess
        if (process != null && process != PKG_TMAP) return
        val cl = host.classLoader ?: return
        if (!hostLoaderReady(host, cl)) {
            H.log(Log.INFO, TAG, "event=install_deferred reason=host_loader_not_ready")
            return
        }
        Report.attach(host)
        installSelf(cl, pkg, "self", host)
    }

    /**
     * True when the context's own class lives in the host package, or when the loader can already
     * resolve TabFrameInfo; otherwise install waits for a later entry.
     */
    private fun hostLoaderReady(host: Context, cl: ClassLoader): Boolean {
        if (runCatching { host.javaClass.name.startsWith("com.tencent.map.") }
                .getOrDefault(false)
        ) {
            return true
        }
        return H.cls(cl, "com.tencent.map.ama.mainpage.frame.TabFrameInfo") != null
    }

    private fun installSelf(cl: ClassLoader?, pkg: String, via: String, suppliedHost: Context? = null) {
        if (cl == null) return
        // Both view classes must resolve; because INSTALLED is still false, a later entry can
        // retry.
        if (H.cls(cl, "com.tencent.map.ama.newhome.widget.HomeFeatureGroupView") == null ||
            H.cls(cl, "com.tencent.map.api.view.MapBaseView") == null) {
            H.log(Log.INFO, TAG, "event=install_deferred reason=native_ui_not_ready via=$via")
            return
        }
        val framework = runCatching { H.module?.frameworkName }.getOrNull()
        val embeddedFramework = framework?.contains("lspatch", ignoreCase = true) == true
        // Outside an lspatch framework, install needs a host context to decide whether another
        // embedded copy should own the UI.
        if (!embeddedFramework) {
            val host = suppliedHost ?: HostPrefs.hostContext()
            if (host == null) {
                installContextHook()
                H.log(Log.INFO, TAG, "event=install_deferred reason=host_mode_unknown via=$via")
                return
            }
            val embedded = System.getProperty(EMBEDDED_PROCESS) == "1" ||
                EmbeddedSettingsPolicy.integrated(null, host)
            // With no framework name and an embedded process, canOwnUi is false and this copy
            // leaves the UI alone.
            if (!canOwnUi(framework, embedded)) {
                H.log(Log.INFO, TAG, "event=skip_ui reason=embedded_owner framework=$framework")
                return
            }
        }
        // Fast exit only; the compareAndSet below makes the final decision.
        if (INSTALLED.get()) return
        val props = System.getProperties()
        // The claim lives in process-wide system properties, so a second loader with its own
        // separate INSTALLED flag still sees it and stops.
        if (!claimUi(props, framework ?: "unknown")) {
            H.log(Log.INFO, TAG, "event=skip_ui reason=process_owner_exists framework=$framework")
            return
        }
        // Only one caller wins. If install throws, INSTALLED stays true, so install is not
        // attempted again.
        if (!INSTALLED.compareAndSet(false, true)) return
        try {
            H.log(Log.INFO, TAG, "event=install_begin pkg=$pkg via=$via")
            install(cl)
            installContextHook()
            installResumeHook()
            // 安装完成后按 slim_auto 调度自动清理
            (suppliedHost ?: HostPrefs.hostContext()
                ?: App.app())?.let { ctx ->
                AppSlimmer.scheduleAutoClean(ctx, Cfg.visible("slim_auto", false))
            }
        } catch (t: Throwable) {
            H.log(Log.ERROR, TAG, "event=install_failed pkg=$pkg", t)
        } finally {
            // Runs whether install finished or threw.
            H.done(pkg)
        }
    }

    /**
     * An lspatch framework always yields true; otherwise the result is true only when the process
     * is not embedded.
     */
    private fun canOwnUi(framework: String?, embeddedProcess: Boolean): Boolean =
        framework?.contains("lspatch", ignoreCase = true) == true || !embeddedProcess

    /**
     * Locks the Properties object itself, so the check and the set act as one step for every
     * caller in the process.
     */
    private fun claimUi(props: Properties, framework: String): Boolean =
        synchronized(props) {
            if (props.containsKey(UI_OWNER)) return@synchronized false
            props.setProperty(UI_OWNER, framework)
            true
        }

    @JvmStatic
    fun onConfigChanged(key: String?) {
        if (!INSTALLED.get()) return
        // A null key (from onResume) always refreshes. Other keys refresh only with a ui_, tool_
        // or tab_ prefix, or as float_enabled (the toolbar entry follows the ball).
        if (key != null && !key.startsWith("ui_") && !key.startsWith("tool_") && !key.startsWith("tab_") &&
            key != "float_enabled") return
        // While a refresh is pending, further calls return here; the 80 ms delay lets several
        // rapid key changes share one REFRESH.
        synchronized(REFRESH_LOCK) {
            if (refreshPending) return
            refreshPending = true
            MAIN.postDelayed(REFRESH, 80L)
        }
    }

    private fun installResumeHook() {
        H.hookSig(Activity::class.java, "onResume", "nktgeo_resume", object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                // The original onResume runs first; a true result from Cfg.refreshIfChanged then
                // goes through the null-key path.
                val r = chain.proceed()
                if (Cfg.refreshIfChanged()) onConfigChanged(null)
                return r
            }
        })
    }

    /**
     * Installers run in this order. A throw in one skips all later ones, and installSelf logs it.
     */
    private fun install(cl: ClassLoader) {
        TmapSplash.install(cl)
        TmapUpdate.install(cl)
        TmapTabBar.install(cl)
        // TmapTools also gets the JceInputStream class, which is null when the loader cannot
        // resolve it.
        TmapTools.install(cl, H.cls(cl, "com.qq.taf.jce.JceInputStream"))
        TmapHomeFav.install(cl)
        TmapHomeBanner.install(cl)
        TmapLookAndLook.install(cl)
        TmapMine.install(cl)
        TmapMapIcons.install(cl)
        TmapPoi.install(cl)
        TmapSeekChips.install(cl)
    }

    /** Instrumentation#callApplicationOnCreate：在宿主 Application 刚建立时捕获 Context。 */
    private fun installContextHook() {
        // Only the first call installs the hook; repeat calls from the deferral paths return here.
        if (!CONTEXT_HOOKED.compareAndSet(false, true)) return
        try {
            val instr = Class.forName("android.app.Instrumentation")
            val m: Method = instr.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
            H.hook(m, "tgeo_appctx", object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    // Argument 0 is the Application being created. installFromHost runs before
                    // chain.proceed, so before that Application's onCreate.
                    val a = chain.getArg(0)
                    if (a is Context) {
                        Report.attach(a)
                        if (a is Application) {
                            installFromHost(a)
                            // Binding and the hook report happen only after this process has
                            // installed.
                            if (INSTALLED.get()) App.ensureBound(a)
                        }
                        if (INSTALLED.get()) Report.send(a, "hook", "钩子已注入腾讯地图主进程 · ok=${H.ok.get()} miss=${H.miss.get()}", true)
                    }
                    return chain.proceed()
                }
            })
        } catch (t: Throwable) {
            // Failure is only logged; CONTEXT_HOOKED stays true, so the hook is not retried.
            H.log(Log.WARN, TAG, "install appctx failed: $t")
        }
    }
}
