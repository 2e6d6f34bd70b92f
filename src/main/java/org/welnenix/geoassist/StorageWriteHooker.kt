package org.welnenix.geoassist

import android.util.Log

import io.github.libxposed.api.XposedInterface

// setString(module, key, value, ...): when the row is off, a write of the QuickLink key into
// cachedSearchHomeData is stored without the row; every other write passes through unchanged.
class StorageWriteHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try {
            val module = chain.getArg(0)
            val key = chain.getArg(1)
            val v = chain.getArg(2)  // value
            // toString() turns a null module or key into "null", which never matches.
            if ("cachedSearchHomeData" == module.toString() && "QuickLinkVODataV2-internal" == key.toString()) {
                val cleaned = if (v is String && AmapSearchGrid.off()) AmapSearchGrid.pruneSearchHome(v) else null
                if (cleaned != null) {
                    val args = chain.args.toTypedArray()
                    args[2] = cleaned
                    AmapSearchGrid.stripLog("write", "switch_off", v.toString().length - cleaned.length)
                    return chain.proceed(args)
                }
            }
        } catch (t: Throwable) { H.log(Log.WARN, "NKGeo", "event=search_grid_write_strip_err " + t) }
        // No match, the row kept, nothing to strip, or an error: the original arguments.
        return chain.proceed()
    }
}
