/*
 * Passes both getItem arguments to lsLog with a null result, because logging happens before
 * proceed. Errors never block the call.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

// LocalStorage getItem: log inputs only.
class LsGetItemHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try { AmapSearchGrid.lsLog("getItem", chain.getArg(0), chain.getArg(1), null) } catch (_: Throwable) {}
        return chain.proceed()
    }
}
