/*
 * Calls the original get, and for String results logs each module and key pair once within the
 * shared 40-log budget. When off() is true, it replaces a value from a module named like
 * searchhome, or from an unknown module, with pruneSearchHome's output.
 */
package org.welnenix.geoassist

import android.util.Log

import io.github.libxposed.api.XposedInterface

// StorageHelper get(key): log reads, and when off() prune the search-home value before it is returned.
class StorageHelperGetHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val r = chain.proceed()
        if (r !is String) return r
        try {
            val module = AmapSearchGrid.moduleOf(chain.thisObject)
            if (AmapSearchGrid.helperLogs < 40 && AmapSearchGrid.HELPER_SEEN.add(module + "|" + chain.getArg(0))) {
                AmapSearchGrid.helperLogs++
                H.logv("event=search_grid_helper op=get module=" + module + " key=" + chain.getArg(0) +
                    " len=" + r.length + " head=" + AmapSearchGrid.head(r))
            }
            if (!AmapSearchGrid.off()) return r
            // A null module passes this check, so its values can still be pruned.
            if (module != null && !module.lowercase().contains("searchhome")) return r
            if (r.lowercase().contains("toolbox")) return r
            // When pruneSearchHome returns null, the original string is returned.
            val cleaned = AmapSearchGrid.pruneSearchHome(r) ?: return r
            H.log(Log.INFO, "NKGeo", "event=search_grid_removed via=data_strip key=" + chain.getArg(0))
            return cleaned
        } catch (_: Throwable) {}
        return r
    }
}
