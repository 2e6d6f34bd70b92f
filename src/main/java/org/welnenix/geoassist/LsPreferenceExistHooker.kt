/*
 * Calls the original preferenceExist, logs its key with the returned value, then returns that
 * value unchanged.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

class LsPreferenceExistHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val r = chain.proceed()
        try { AmapSearchGrid.lsLog("preferenceExist", chain.getArg(0), "-", r) } catch (_: Throwable) {}
        return r
    }
}
