/*
 * Hooks every loadInternal of the host's ajx view class; after a load whose path is the mine page,
 * the view gets the panel entry icon, which FloatingController.entry adds only in the embedded
 * build and at most once per view.
 */
package org.welnenix.geoassist;

import android.view.ViewGroup;

import org.welnenix.core.FloatingController;

/**
 * 「我的」页入口：内置版关闭悬浮球后，在我的页（MinePage.page.js）放一个重新打开本面板的入口。
 */
public final class AmapMineEntry {

    private AmapMineEntry() {
    }

    public static void install(ClassLoader loader) {
        Class<?> ajx = H.INSTANCE.cls(loader, "com.autonavi.minimap.ajx3.views.AmapAjxView");
        H.INSTANCE.hookAll(ajx, "loadInternal", "amap_mine_entry", chain -> {
            Object r = chain.proceed();
            // A call with no arguments has no path and is skipped.
            Object path = chain.getArgs().isEmpty() ? null : chain.getArg(0);
            Object view = chain.getThisObject();
            // Posted, so the entry joins the page after the load has built its views.
            if (view instanceof ViewGroup && path instanceof String && AmapMinePage.isMinePage((String) path)) {
                ((ViewGroup) view).post(() -> FloatingController.entry((ViewGroup) view));
            }
            return r;
        });
    }
}
