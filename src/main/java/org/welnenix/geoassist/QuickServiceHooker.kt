/*
 * After the hooked method returns, keeps weak references to its splash toolbox panel and to the
 * view itself, and refreshes once a panel is found. In compact mode it also posts a tree dump,
 * prepares the panel and resizes the root.
 */
package org.welnenix.geoassist

import android.view.View
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference

class QuickServiceHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? = chain.proceed().also {
        (H.getObjectField(chain.thisObject, "mSplashToolboxPanel") as? View)?.let {
            AmapNativeHome.panelRef = WeakReference(it)
            AmapNativeHome.refresh()
        }
        (chain.thisObject as? View)?.let { AmapNativeHome.quickService = WeakReference(it) }
        // The dump is posted to the view's message queue, so it runs later rather than inline.
        if (AmapNativeHome.compact()) (chain.thisObject as? View)?.let { root ->
            root.post(DumpSplashTreeTask(root))
            (H.getObjectField(root, "mSplashToolboxPanel") as? View)?.let { AmapNativeHome.prepareCompactPanel(root, it) }
            AmapNativeHome.resize(root)
        }
    }
}
