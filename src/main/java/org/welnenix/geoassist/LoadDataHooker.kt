/*
 * For loads of the search home bundle, logs the data argument. When off() is true, it swaps the
 * data for stripToolbox's result before the original runs. A null result, or any error, lets the
 * call proceed with its original arguments.
 */
package org.welnenix.geoassist

import android.util.Log

import io.github.libxposed.api.XposedInterface

class LoadDataHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try {
            val path = chain.getArg(0)
            if (path is String && path.contains("amap_bundle_search_home")) {
                val data = chain.getArg(1)
                AmapSearchGrid.logLoadData(data)
                if (AmapSearchGrid.off()) {
                    val cleaned = AmapSearchGrid.stripToolbox(data)
                    if (cleaned != null) {
                        // The arguments are copied into an array so that only slot 1 changes.
                        val args = chain.args.toTypedArray()
                        args[1] = cleaned
                        H.log(Log.INFO, "NKGeo", "event=search_grid_removed via=load_data cls=" + (data?.javaClass?.simpleName ?: "null"))
                        // This early return stops the plain proceed below, so the original runs
                        // only once.
                        return chain.proceed(args)
                    }
                }
            }
        } catch (t: Throwable) { H.log(Log.WARN, "NKGeo", "event=search_grid_loaddata_err " + t) }
        return chain.proceed()
    }
}
