package org.welnenix.core;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;

import io.github.libxposed.api.XposedModule;

/**
 * 宿主主进程里的悬浮层：宿主 Application 建立时记下上下文（HostPrefs、内置版服务），
 * 每个 Activity onResume 后按 float_enabled 挂上或去掉悬浮球。
 */
public final class FloatingHooks {

    private static final HookBase H = new HookBase("NKFloat");

    /**
     * Private constructor prevents instances; the class exposes only static install.
     */
    private FloatingHooks() {
    }

    public static void install(XposedModule module, String packageName, boolean enabled) {
        H.setModule(module);
        FloatingController.setEnabled(enabled);
        H.hook(H.method(Instrumentation.class, "callApplicationOnCreate", Application.class), "float_appctx", chain -> {
            Object a = chain.getArg(0);
            if (a instanceof Application && packageName.equals(((Application) a).getPackageName())) {
                Application app = (Application) a;
                HostPrefs.remember(app);
                // Only the embedded build attaches its settings service to the host.
                if (FloatingConfig.isEmbedded()) FloatingConfig.ensureService(app);
                // Read again now that the host's own prefs (the toggle's mirror) can be opened.
                FloatingController.setEnabled(FloatingConfig.floatEnabled());
                // Tencent schedules its own auto-clean once its install is done (tgeo MainHook).
                if (!Vendor.TMAP.equals(packageName)) {
                    AppSlimmer.scheduleAutoClean(app, FloatingConfig.readStrict(AppSlimmer.K_SLIM_AUTO));
                }
            }
            return chain.proceed();
        });
        H.hook(H.method(Activity.class, "onResume"), "float_resume", chain -> {
            Object r = chain.proceed();
            if (chain.getThisObject() instanceof Activity) {
                Activity activity = (Activity) chain.getThisObject();
                // Also when the Application was up before these hooks were placed.
                if (FloatingConfig.isEmbedded()) FloatingConfig.ensureServiceFrom(activity);
                FloatingController.onResume(activity);
            }
            return r;
        });
        H.done(packageName);
    }

}
