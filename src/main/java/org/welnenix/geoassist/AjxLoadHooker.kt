/*
 * Runs the original load first. If the path names the search home bundle, it calls markSearchPage
 * with 4000L and schedules an attempt when the hooked object is a View.
 */
package org.welnenix.geoassist

import android.view.View

import io.github.libxposed.api.XposedInterface

// 页面加载 amap_bundle_search_home 时，标记"搜索页已开"并安排一次尝试。
class AjxLoadHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed()
        try {
            val path = chain.getArg(0)
            if (path is String && path.contains("amap_bundle_search_home")) {
                AmapData.markSearchPage(4000L)
                (chain.thisObject as? View)?.let { AmapSearchGrid.schedule(it) }
            }
        } catch (_: Throwable) {}
        // The original result is returned as is, even if the marking step throws.
        return result
    }
}
