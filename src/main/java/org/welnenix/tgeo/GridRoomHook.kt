/*
 * Runs the hooked method, then returns whatever TmapTools.raiseMiddle makes of its receiver and
 * result. If that throws, the exception's class name is noted and the original result is returned.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

class GridRoomHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed()
        return try {
            TmapTools.raiseMiddle(chain.getThisObject(), result)
        } catch (t: Throwable) {
            Diag.note("tools_grid_room", "failed_" + t.javaClass.simpleName)
            result
        }
    }
}
