/*
 * Calls the original first so its result can be logged, then returns that result unchanged.
 * Logging errors are swallowed.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

// Logs LocalStorage getAllItemsEncryptedSync together with its result.
class LsGetAllItemsEncryptedHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val r = chain.proceed()
        // The dash fills the unused second-argument slot.
        try { AmapSearchGrid.lsLog("getAllItemsEncryptedSync", chain.getArg(0), "-", r) } catch (_: Throwable) {}
        return r
    }
}
