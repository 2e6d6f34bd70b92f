/*
 * When the second argument is a String, logs a slice of it, deduplicated through the shared
 * SEEN_URLS set, then the request proceeds.
 */
package org.welnenix.geoassist

import android.util.Log

import io.github.libxposed.api.XposedInterface

// Log only the URL-bearing slice of the option JSON, for up to 40 distinct slices.
class RequestOptionProbeHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try {
            val opt = chain.getArg(1)
            if (opt is String) {
                val u = opt.indexOf("\"url\"")
                // The slice starts at the "url" key and takes up to 180 chars, so a key at index
                // 20 gives chars 20 to 199. Without the key, the whole string is used.
                val seg = if (u >= 0) opt.substring(u, minOf(opt.length, u + 180)) else opt
                // Once 40 entries are stored, nothing new is logged.
                if (AmapSearchGrid.SEEN_URLS.size < 40) {
                    if (AmapSearchGrid.SEEN_URLS.add(seg)) H.log(Log.INFO, "NKGeo", "event=ajx_fetch_opt " + seg.replace('\n', ' '))
                }
            }
        } catch (_: Throwable) {}
        return chain.proceed()
    }
}
