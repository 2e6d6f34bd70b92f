/*
 * Forwards all three arguments to lsLog in order, then lets the write proceed unchanged. Logging
 * exceptions are caught and ignored.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

// Logs LocalStorage setItemSync calls (three arguments).
class LsSetItemSyncHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try { AmapSearchGrid.lsLog("setItemSync", chain.getArg(0), chain.getArg(1), chain.getArg(2)) } catch (_: Throwable) {}
        return chain.proceed()
    }
}
