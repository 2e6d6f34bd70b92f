/*
 * For calls on a View, takes the largest string in the first argument. While the shared count
 * allows, it writes that string to a numbered file and logs it, then lets the call proceed.
 */
package org.welnenix.geoassist

import android.util.Log
import android.view.View

import io.github.libxposed.api.XposedInterface

// Dumps up to six large scripts (over 500 chars) passed to the page for offline inspection.
class JsDumpHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try {
            val self = chain.thisObject
            // jsDumpCount is shared static state. Short scripts fail the check below before the
            // count grows, so they never use up a slot.
            if (self is View && AmapSearchGrid.jsDumpCount < 6) {
                val b = chain.getArg(0)
                val src = AmapSearchGrid.biggestString(b)
                if (src != null && src.length > 500) {
                    // Incrementing before writeDump makes the file names start at ajx_dump_1.js
                    // and match the logged n.
                    AmapSearchGrid.jsDumpCount++
                    AmapSearchGrid.writeDump(self, "ajx_dump_" + AmapSearchGrid.jsDumpCount + ".js", src)
                    H.log(Log.INFO, "NKGeo", "event=search_grid_jsdump n=" + AmapSearchGrid.jsDumpCount +
                        " len=" + src.length + " cls=" + b.javaClass.simpleName)
                }
            }
        } catch (t: Throwable) { H.log(Log.WARN, "NKGeo", "event=search_grid_jsdump_err " + t) }
        return chain.proceed()
    }
}
