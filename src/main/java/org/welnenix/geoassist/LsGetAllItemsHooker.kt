/*
 * Logs getAllItems with its first argument before the original runs, so no result is logged.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

class LsGetAllItemsHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try { AmapSearchGrid.lsLog("getAllItems", chain.getArg(0), "-", null) } catch (_: Throwable) {}
        return chain.proceed()
    }
}
