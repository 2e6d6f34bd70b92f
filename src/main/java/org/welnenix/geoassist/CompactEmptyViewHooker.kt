/*
 * In compact mode, replaces the hooked factory's view with an empty, zero-size, GONE view built
 * from the first argument's Context. Outside compact mode the original runs.
 */
package org.welnenix.geoassist

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import io.github.libxposed.api.XposedInterface

class CompactEmptyViewHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        if (!AmapNativeHome.compact()) return chain.proceed()
        // Throws if argument 0 is not a Context.
        val context = chain.getArg(0) as Context
        return View(context).apply { layoutParams = LinearLayout.LayoutParams(0, 0); visibility = View.GONE }
    }
}
