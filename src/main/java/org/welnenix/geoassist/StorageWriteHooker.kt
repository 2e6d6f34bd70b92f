package org.welnenix.geoassist

import android.util.Log

import io.github.libxposed.api.XposedInterface

// setString(module, key, value, ...): matches writes of the QuickLink key into cachedSearchHomeData;
// the write itself always passes through unchanged.
class StorageWriteHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try {
            val module = chain.getArg(0)
            val key = chain.getArg(1)
            val v = chain.getArg(2)  // value
            // toString() turns a null module or key into "null", which never matches.
            if ("cachedSearchHomeData" == module.toString() && "QuickLinkVODataV2-internal" == key.toString()) {
                v is String
            }
        } catch (t: Throwable) { H.log(Log.WARN, "NKGeo", "event=search_grid_write_strip_err " + t) }
        // The write proceeds with its original arguments whether or not it matched.
        return chain.proceed()
    }
}
