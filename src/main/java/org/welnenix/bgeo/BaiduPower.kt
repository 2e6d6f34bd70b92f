/*
 * Installs method replacements into a Baidu Maps process so that its push, background service,
 * job, timer, widget update and ad code stops running. install resets three shared counters, then
 * runs five tier installers in a fixed order. Each installer reads its gate through
 * Cfg.installGate and either counts a skip or registers hooks through h, which finds the class and
 * method and counts the result. Most replacements come from small Hooker factories that return a
 * fixed value without calling the original method. widgetUpdate drops only APPWIDGET_UPDATE
 * intents and lets every other call through with chain.proceed.
 */
package org.welnenix.bgeo

import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log

import io.github.libxposed.api.XposedInterface

/**
 * Background power hooks for Baidu Maps: the bundled push stack, subprocess
 * services, vendor push timers, App Widget updates and the ad SDK.
 *
 * Each concern is a separate tier (push / subprocess / timer / widget / tracking)
 * behind its own install gate key; a tier whose gate is off is skipped and logged.
 */
class BaiduPower private constructor() {

    companion object {
        /**
         * These counters are shared by every installer and h, and are read once in the summary
         * log. Example: with every gate off, installPush adds 3 and the other four tiers add 1
         * each, so the summary shows skipped=7 hooks=0 missing=0.
         */
        private var hooks = 0
        private var skipped = 0
        private var missing = 0

        @JvmStatic
        fun install(cl: ClassLoader, pkg: String) {
            // The reset is needed because the counters live in the companion object and would
            // otherwise carry over from an earlier install call in the same process.
            hooks = 0; skipped = 0; missing = 0
            installPush(cl)
            installBackground(cl)
            installTimer(cl)
            installWidget(cl)
            installTrack(cl)
            H.log(Log.INFO, "NKBGeo",
                "event=baidu_power_install hooks=$hooks skipped=$skipped missing=$missing pkg=$pkg")
        }

        private fun installPush(cl: ClassLoader) {
            val safe = Cfg.installGate("push_off")
            val hard = Cfg.installGate("push_hard_off")
            val aggressive = Cfg.installGate("push_kill_off")
            // When all three push gates are off, the tier adds 3 at once and returns. This gives
            // the same total as three separate skips, but only one log line.
            if (!safe && !hard && !aggressive) {
                skipped += 3
                H.log(Log.INFO, "NKBGeo",
                    "event=hook_skipped key=push_off+push_hard_off+push_kill_off reason=switch_off")
                return
            }

            // --- tier 1: HARD — block the push dispatch and its service, job and alarm entries. ---
            val hardKey = "push_hard_off"
            // Tier order matters. The hard block runs first, so the safe block below can see
            // whether the dispatcher was already hooked.
            if (hard) {
                // Prefer w.a when present, otherwise fall back to w.
                val dispatcherCls = if (H.cls(cl, "com.baidu.android.pushservice.w.a") != null)
                    "com.baidu.android.pushservice.w.a" else "com.baidu.android.pushservice.w"
                // The dispatcher hook uses the id baidu.power.push.dispatch. The safe tier uses
                // the same id and the same replacement, so only one of the two tiers ever installs
                // it.
                h(cl, dispatcherCls, "a", 1, "baidu.power.push.dispatch", hardKey, noOp("push.w.a(Intent)"))
                // Service entry — never let it stick around.
                h(cl, "com.baidu.android.pushservice.PushService", "onStartCommand", 3,
                    "baidu.power.push.service", hardKey, notSticky("PushService.onStartCommand"))
                // JobScheduler consumer — cancel instead of really running.
                h(cl, "com.baidu.android.pushservice.job.PushJobService", "onStartJob", 1,
                    "baidu.power.push.job", hardKey, cancelJob("PushJobService.onStartJob"))
                // Job registration/schedule.
                h(cl, "com.baidu.android.pushservice.v.b\$a", "a", 1,
                    "baidu.power.push.jobreg", hardKey, noOp("push.v.b\$a.a(Z)"))
                // Alarm scheduling.
                h(cl, "com.baidu.android.pushservice.c0.a", "a", 3,
                    "baidu.power.push.alarm", hardKey, noOp("push.c0.a.a(JJ,PendingIntent)"))
            } else {
                skipped++
                H.log(Log.INFO, "NKBGeo", "event=hook_skipped key=$hardKey reason=switch_off")
            }

            // --- tier 2: SAFE — only the dispatch choke point. ---
            val pushKey = "push_off"
            if (safe) {
                // With hard and safe both on, the safe tier adds nothing: hooks, skipped and
                // missing all stay the same.
                if (!hard) { // hard already no-ops the same a->w.a(Intent); don't double-hook
                    val dispatcherCls = if (H.cls(cl, "com.baidu.android.pushservice.w.a") != null)
                        "com.baidu.android.pushservice.w.a" else "com.baidu.android.pushservice.w"
                    h(cl, dispatcherCls, "a", 1, "baidu.power.push.dispatch", pushKey, noOp("push.w.a(Intent)"))
                }
            } else {
                skipped++
                H.log(Log.INFO, "NKBGeo", "event=hook_skipped key=$pushKey reason=switch_off")
            }

            // --- tier 3: AGGRESSIVE — ach service and push broadcast receivers. ---
            val aggKey = "push_kill_off"
            // This tier does not depend on the other two. It can run with hard and safe both off,
            // as long as push_kill_off is on.
            if (aggressive) {
                h(cl, "com.baidu.android.pushservice.manageach.components.BaseAchService",
                    "onStartCommand", 3, "baidu.power.push.ach", aggKey,
                    notSticky("BaseAchService.onStartCommand"))
                h(cl, "com.baidu.android.pushservice.PushServiceReceiver", "onReceive", 2,
                    "baidu.power.push.receiver", aggKey, noOp("PushServiceReceiver.onReceive"))
                h(cl, "com.baidu.android.pushservice.RegistrationReceiver", "onReceive", 2,
                    "baidu.power.push.reg", aggKey, noOp("RegistrationReceiver.onReceive"))
            } else {
                skipped++
                H.log(Log.INFO, "NKBGeo", "event=hook_skipped key=$aggKey reason=switch_off")
            }
        }

        private fun installBackground(cl: ClassLoader) {
            // Background services: keep them from being restarted as sticky.
            if (!Cfg.installGate("subproc_off")) {
                skipped++
                H.log(Log.INFO, "NKBGeo", "event=hook_skipped key=subproc_off reason=switch_off")
                return
            }
            val key = "subproc_off"
            h(cl, "com.baidu.mapframework.component3.update.ComUpdateService", "onStartCommand", 3,
                "baidu.power.bg.update", key, notSticky("ComUpdateService.onStartCommand"))
            // This widget service is governed by subproc_off, not by the widget gate, so turning
            // off widget hooks leaves it non-sticky.
            h(cl, "com.baidu.baidumaps.desktopwidget.realbus.MapRealtimeBusWidgetService", "onStartCommand", 3,
                "baidu.power.bg.realtimebus", key, notSticky("MapRealtimeBusWidgetService.onStartCommand"))
        }

        private fun installTimer(cl: ClassLoader) {
            // RetryJobSchedulerService: cancel the job instead of running it.
            if (!Cfg.installGate("subproc_job_off")) {
                skipped++
                H.log(Log.INFO, "NKBGeo", "event=hook_skipped key=subproc_job_off reason=switch_off")
                return
            }
            val key = "subproc_job_off"
            // With the job tier on, the Xiaomi and Meizu timers are hooked under the same key.
            // They cannot be switched apart from the retry job.
            h(cl, "com.byazt.n.RetryJobSchedulerService", "onStartJob", 1, "baidu.power.timer.retryjob", key,
                cancelJob("RetryJobSchedulerService.onStartJob"))
            // Vendor push SDK timers (Xiaomi, Meizu).
            h(cl, "com.xiaomi.push.ec", "a", 1, "baidu.power.timer.xm", key, noOp("xiaomi.push.ec.a(J)"))
            // This anchor takes no arguments. Its replacement returns false rather than null,
            // because the caller receives a boolean result.
            h(cl, "com.meizu.e.a", "c", 0, "baidu.power.timer.mz", key, constFalse("meizu.e.a.c()"))
        }

        private fun installWidget(cl: ClassLoader) {
            // Gated separately from push/subprocess.
            if (!Cfg.installGate("subproc_widget_off")) {
                skipped++
                H.log(Log.INFO, "NKBGeo", "event=hook_skipped key=subproc_widget_off reason=switch_off")
                return
            }
            val key = "subproc_widget_off"
            h(cl, "com.baidu.baidumaps.desktopwidget.common.BaseWidgetProvider", "onReceive", 2,
                "baidu.power.widget.base", key, widgetUpdate("BaseWidgetProvider.onReceive"))
            h(cl, "com.baidu.baidumaps.desktopwidget.intelligence.IntelliWidgetProvider", "onReceive", 2,
                "baidu.power.widget.intelli", key, widgetUpdate("IntelliWidgetProvider.onReceive"))
            // Unlike the two onReceive hooks above, which filter by action, onUpdate is replaced
            // outright, so every call to it is dropped.
            h(cl, "com.baidu.baidumaps.desktopwidget.MapWidgetProvider", "onUpdate", 3,
                "baidu.power.widget.map", key, noOp("MapWidgetProvider.onUpdate"))
        }

        private fun installTrack(cl: ClassLoader) {
            // Ad SDK start and its binder pool service.
            if (!Cfg.installGate("track_off")) {
                skipped++
                H.log(Log.INFO, "NKBGeo", "event=hook_skipped key=track_off reason=switch_off")
                return
            }
            val key = "track_off"
            h(cl, "com.bytedance.sdk.openadsdk.TTAdSdk", "start", 1, "baidu.power.ad.start", key,
                noOp("TTAdSdk.start(TTAdSdk\$Callback)"))
            // When onBind returns null, Android gives binding clients no interface, so nothing can
            // bind to this service while the gate is on.
            h(cl, "com.byazt.xx.BinderPoolService", "onBind", 1, "baidu.power.ad.binder", key,
                constNull("BinderPoolService.onBind(Intent)"))
        }

        /**
         * Each anchor ends in exactly one counter change. hooks rises on success. missing rises on
         * a failed class lookup, a failed method lookup, a false hook result, or any Throwable;
         * the Throwable case is logged at WARN with the exception's simple class name.
         */
        private fun h(cl: ClassLoader, clsName: String, method: String, argc: Int, id: String,
                key: String, hk: XposedInterface.Hooker) {
            try {
                val c = H.cls(cl, clsName)
                // A missing class is counted, not treated as an error, so the install goes on with
                // the next anchor.
                if (c == null) { missing++; H.log(Log.INFO, "NKBGeo", "event=baidu_power_anchor_missing key=$key anchor=$clsName reason=no_class"); return }
                val m = H.method(c, method, argc)
                if (m == null) { missing++; H.log(Log.INFO, "NKBGeo", "event=baidu_power_anchor_missing key=$key anchor=$clsName.$method reason=no_method"); return }
                if (H.hook(m, id, hk)) hooks++ else { missing++; H.log(Log.INFO, "NKBGeo", "event=baidu_power_anchor_missing key=$key anchor=$clsName.$method reason=hook_failed") }
            } catch (t: Throwable) { missing++; H.log(Log.WARN, "NKBGeo", "event=baidu_power_anchor_missing key=$key anchor=$clsName.$method reason=${t.javaClass.simpleName}") }
        }

        // no-op body for methods whose return value is ignored / void
        @JvmStatic
        fun noOp(label: String): XposedInterface.Hooker = object : XposedInterface.Hooker {
            // reported belongs to this Hooker instance, and each noOp call makes a new one. So the
            // blocked line is logged once per hooked method, not once per call. The original body
            // is never run because chain.proceed is not called.
            private var reported = false
            override fun intercept(chain: XposedInterface.Chain): Any? { try { if (!reported) { reported = true; H.log(Log.INFO, "NKBGeo", "event=baidu_power_blocked method=$label") } } catch (_: Throwable) {}; return null }
        }

        // returns START_NOT_STICKY (2) for a Service.onStartCommand chain
        @JvmStatic
        fun notSticky(label: String): XposedInterface.Hooker = object : XposedInterface.Hooker {
            private var reported = false
            // The original onStartCommand never runs. Because the result is not sticky, Android
            // does not recreate the service after it kills the process unless start intents are
            // pending.
            override fun intercept(chain: XposedInterface.Chain): Any? { try { if (!reported) { reported = true; H.log(Log.INFO, "NKBGeo", "event=baidu_power_blocked method=$label ret=START_NOT_STICKY") } } catch (_: Throwable) {}; return Service.START_NOT_STICKY }
        }

        // cancels a JobService.onStartJob chain: finishes the job without
        // rescheduling and returns false instead of running the real body.
        @JvmStatic
        fun cancelJob(label: String): XposedInterface.Hooker = object : XposedInterface.Hooker {
            private var reported = false
            override fun intercept(chain: XposedInterface.Chain): Any? {
                try {
                    val thisObj = chain.getThisObject()
                    val params = chain.getArg(0)
                    // The type checks keep a non-job target or an unexpected argument from being
                    // cast. In that case only the log step runs and false is still returned.
                    if (thisObj is JobService && params is JobParameters) {
                        // The inner try keeps a failure in jobFinished from skipping the
                        // first-call log line below it.
                        try { thisObj.jobFinished(params, false) } catch (_: Throwable) {}
                    }
                    if (!reported) { reported = true; H.log(Log.INFO, "NKBGeo", "event=baidu_power_blocked job=$label") }
                } catch (_: Throwable) {}
                // Returning false from onStartJob tells the scheduler that no work is still
                // running for this job.
                return false
            }
        }

        // drops APPWIDGET_UPDATE broadcasts before the real provider code even runs.
        @JvmStatic
        fun widgetUpdate(label: String): XposedInterface.Hooker = object : XposedInterface.Hooker {
            private var reported = false
            override fun intercept(chain: XposedInterface.Chain): Any? {
                try {
                    // Index 1 is the Intent in onReceive(Context, Intent). A non-Intent argument
                    // or a null action fails the check and falls through to the original method.
                    val intent = chain.getArg(1)
                    if (intent is Intent && isWidgetUpdate(intent.action)) {
                        if (!reported) { reported = true; H.log(Log.INFO, "NKBGeo", "event=baidu_power_blocked widget=$label action=${intent.action}") }
                        // Returning null stands in for the void onReceive. The provider's own code
                        // does not run for this broadcast.
                        return null
                    }
                } catch (_: Throwable) {}
                // Every other broadcast reaches the real provider. This includes the case where
                // reading the argument threw, because the catch only swallows the error and falls
                // through to proceed.
                return chain.proceed()
            }
        }

        /**
         * The constant is compared first, so a null action gives false instead of throwing.
         */
        @JvmStatic
        fun isWidgetUpdate(action: String?): Boolean =
            AppWidgetManager.ACTION_APPWIDGET_UPDATE == action

        // constant providers
        @JvmStatic
        fun constFalse(label: String): XposedInterface.Hooker = object : XposedInterface.Hooker {
            private var reported = false
            // Like noOp, this hooker never calls chain.proceed, so the original method body is
            // never run. The caller always receives false, and the log line is written only on the
            // first interception of each instance.
            override fun intercept(chain: XposedInterface.Chain): Any? { try { if (!reported) { reported = true; H.log(Log.INFO, "NKBGeo", "event=baidu_power_blocked method=$label ret=false") } } catch (_: Throwable) {}; return false }
        }
        @JvmStatic
        fun constNull(label: String): XposedInterface.Hooker = object : XposedInterface.Hooker {
            private var reported = false
            // The hooked onBind never runs, so any side effects of the service's own binding code
            // are skipped along with its return value.
            override fun intercept(chain: XposedInterface.Chain): Any? { try { if (!reported) { reported = true; H.log(Log.INFO, "NKBGeo", "event=baidu_power_blocked method=$label ret=null") } } catch (_: Throwable) {}; return null }
        }

        private fun hasContext(o: Any?): Boolean = o is Context
    }
}
