package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

// Probe: pass every requested URL string to noteUrl.
class RequestUrlProbeHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try {
            val url = chain.getArg(0)
            // Non-string arguments are ignored; the request always proceeds unchanged.
            if (url is String) AmapSearchGrid.noteUrl(url)
        } catch (_: Throwable) {}
        return chain.proceed()
    }
}
