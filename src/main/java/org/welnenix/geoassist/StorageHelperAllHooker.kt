/*
 * After the original all() returns, logs the module's key set once per module. It draws on the
 * 40-log helperLogs budget shared with the get hook.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

// StorageHelper all(): log the key set once per module.
class StorageHelperAllHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val r = chain.proceed()
        try {
            val module = AmapSearchGrid.moduleOf(chain.thisObject)
            // The "|ALL" suffix keeps this entry apart from the get hook's module|key entries in
            // HELPER_SEEN.
            if (AmapSearchGrid.helperLogs < 40 && AmapSearchGrid.HELPER_SEEN.add(module + "|ALL")) {
                AmapSearchGrid.helperLogs++
                H.logv("event=search_grid_helper op=all module=" + module +
                    " keys=" + (if (r is Map<*, *>) r.keys else "?"))
            }
        } catch (_: Throwable) {}
        // Results that are not a Map log their keys as "?".
        return r
    }
}
