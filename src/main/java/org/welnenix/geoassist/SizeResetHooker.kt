/*
 * In compact mode, after the hooked method runs on a View, drops that view's recorded size entry
 * and then calls AmapNativeHome.resize, so SizeOverrideHooker works from new values.
 */
package org.welnenix.geoassist

import android.view.View
import io.github.libxposed.api.XposedInterface

class SizeResetHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? = chain.proceed().also { (chain.thisObject as? View)?.let { view -> if (AmapNativeHome.compact()) { AmapNativeHome.sizes.remove(view); AmapNativeHome.resize(view) } } }
}
