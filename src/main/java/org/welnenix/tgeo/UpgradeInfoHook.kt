/*
 * Runs the parse method, then sets its result's version field to "0.0.0". The previous value is
 * noted only when that write succeeds, and a null result passes through.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

class UpgradeInfoHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed() ?: return null
        val before = H.field(result, "version")
        if (H.setField(result, "version", "0.0.0")) {
            // For example, "10.2.0" is noted as "10.2.0 -> 0.0.0", and a null version is noted as
            // "null -> 0.0.0".
            Diag.note("tmap_update_version", before?.toString() + " -> 0.0.0")
        }
        return result
    }
}
