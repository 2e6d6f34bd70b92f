/*
 * Hands the hooked chips build call to AmapNativeHome.chipsHook with the class loader and the tag
 * "v3_chips_build".
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

class ChipsBuildV3Hooker(private val cl: ClassLoader) : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? = AmapNativeHome.chipsHook(chain, cl, "v3_chips_build")
}
