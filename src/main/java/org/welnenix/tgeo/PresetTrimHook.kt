/*
 * Post-processes the list returned by the hooked method. Only a non-null ArrayList, and only while
 * presets are on, goes to TmapTools.trimPreset, whose return replaces it. If trimming throws, the
 * untouched list is returned.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

/** Preset list trim, applied only while [TmapTools.presetOn] is set. */
class PresetTrimHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed() ?: return null
        // A result of any other type is returned as it is.
        if (result !is ArrayList<*>) return result
        if (!TmapTools.presetOn()) return result
        return try {
            TmapTools.trimPreset(result)
        } catch (t: Throwable) {
            Diag.note("tools_preset_filter", "failed_" + t.javaClass.simpleName)
            result
        }
    }
}
