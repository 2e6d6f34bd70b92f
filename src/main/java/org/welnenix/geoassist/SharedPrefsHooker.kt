package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

// getString: for the QuickLink key only a skip is logged; the value is never substituted.
class SharedPrefsHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val r = chain.proceed()
        // Non-string values, including null, are returned untouched.
        if (r !is String) return r
        try {
            val key = chain.getArg(0)
            if ("QuickLinkVODataV2-internal" != key) return r
            // Logged on every read of this key; the value is returned as read.
            AmapSearchGrid.stripLog("skip", "switch_on", -1)
            return r
        } catch (_: Throwable) {
            // Even on error, the value read is returned.
            AmapSearchGrid.stripLog("skip", "error", -1)
            return r
        }
    }
}
