/*
 * Logs getItemEncrypted's first two arguments before the original runs, then returns the original
 * result.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

class LsGetItemEncryptedHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try { AmapSearchGrid.lsLog("getItemEncrypted", chain.getArg(0), chain.getArg(1), null) } catch (_: Throwable) {}
        return chain.proceed()
    }
}
