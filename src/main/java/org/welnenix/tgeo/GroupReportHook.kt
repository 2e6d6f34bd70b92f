/*
 * Runs the hooked method, then reports its receiver through TmapTools.reportGroup. Any failure
 * there is swallowed, and the original result is always returned unchanged.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

class GroupReportHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed()
        try {
            TmapTools.reportGroup(chain.getThisObject())
        } catch (_: Throwable) {
        }
        return result
    }
}
