/*
 * Proceeds with a copy of the original arguments and passes any ViewGroup result, together with
 * the chain, to AmapNativeHome.remember.
 */
package org.welnenix.geoassist

import android.view.ViewGroup
import io.github.libxposed.api.XposedInterface

class RememberGroupHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? = chain.proceed(chain.args.toTypedArray()).also {
        if (it is ViewGroup) AmapNativeHome.remember(chain, it)
    }
}
