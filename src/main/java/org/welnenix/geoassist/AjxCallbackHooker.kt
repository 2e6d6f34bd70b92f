/*
 * Intercepts a callback whose first argument is a response object. It logs the URL and body start
 * once per response identity, then always lets the original call run.
 */
package org.welnenix.geoassist

import android.util.Log

import io.github.libxposed.api.XposedInterface

// AJX 网络回调：每个响应只记录一次 URL 与响应体开头，便于定位。
class AjxCallbackHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try {
            val resp = chain.getArg(0)
            val url = AmapSearchGrid.urlOf(resp)
            // ONCE is shared with the other hookers, so the "cb:" prefix keeps these keys apart
            // from their "b:", "sh:" and "u:" keys. add returns false on repeats.
            if (AmapSearchGrid.ONCE.add("cb:" + System.identityHashCode(resp))) {
                var body: String? = null
                // If the reflective read fails, body stays null and the length logs as -1.
                try { body = resp.javaClass.getMethod("getResponseBodyString").invoke(resp) as String? } catch (_: Throwable) {}
                H.log(Log.INFO, "NKGeo", "event=search_grid_cb url=" + url + " len=" +
                    (body?.length ?: -1) + " head=" + AmapSearchGrid.head(body))
            }
        } catch (_: Throwable) {}
        return chain.proceed()
    }
}
