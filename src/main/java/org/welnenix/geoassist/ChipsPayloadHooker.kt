/*
 * Post-processes a string-keyed lookup, touching only the "home_and_company_data" key. The result
 * first gets an injected chips payload and is then relabelled. A relabelled text wins, then the
 * injected payload, then the original result.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

class ChipsPayloadHooker(private val cl: ClassLoader) : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        // The original runs first, so results for every other key pass through unchanged.
        val original = chain.proceed()
        if (chain.getArg(0) as? String != "home_and_company_data") return original
        val injected = AmapNativeHome.injectChipsPayload(cl, original)
        // A null from injection falls back to the original's string form.
        val s = injected ?: original?.toString()
        // Empty text or hidden home_chips returns the original, discarding any injected payload.
        if (s.isNullOrEmpty() || !Config.visible("home_chips")) return original
        val out = AmapNativeHome.relabelChips(s, cl)
        if (out != s) {
            H.log("event=home_chips_relabel home=${AmapNativeHome.homeSet(cl)} company=${AmapNativeHome.companySet(cl)} len=${s.length}")
            return out
        }
        if (injected != null) return injected.also { H.log("event=home_chips_show via=native_payload hook=wm3_c items=3") }
        return original
    }
}
