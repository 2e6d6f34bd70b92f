/*
 * Skips the hooked method and returns null while compact mode is on, and otherwise runs it
 * unchanged.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

class CompactBypassHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? = if (AmapNativeHome.compact()) null else chain.proceed()
}
