/*
 * Decides whether tuning features are on and which frame rate to target. Two debug system
 * properties, read through reflection on SystemProperties, can force these when the per-key
 * setting does not.
 */
package org.welnenix.geoassist

import java.util.Locale

import kotlin.jvm.JvmStatic

object AmapTuneGate {
    private const val PROP = "debug.nk.amap_tune"
    private const val PROP_FPS = "debug.nk.amap_fps"

    @JvmStatic
    fun on(key: String): Boolean {
        return try {
            if (Config.visible(key)) true else forced()
        } catch (_: Throwable) {
            forced()
        }
    }

    @JvmStatic
    fun forced(): Boolean {
        val v = prop(PROP) ?: return false
        val t = v.trim().lowercase(Locale.US)
        // After trimming and lowercasing, any value other than empty, 0, false, off or no counts
        // as on. So " Yes " is on and "OFF" is off.
        return t.isNotEmpty() && t != "0" && t != "false" && t != "off" && t != "no"
    }

    @JvmStatic
    fun target(fallback: Int): Int {
        val v = prop(PROP_FPS) ?: return fallback
        return try {
            val n = v.trim().toInt()
            // "60" gives 60, while "0", "-5" or text that does not parse gives the fallback.
            if (n > 0) n else fallback
        } catch (_: Throwable) {
            fallback
        }
    }

    private fun prop(key: String): String? {
        return try {
            val c = Class.forName("android.os.SystemProperties")
            val v = c.getMethod("get", String::class.java).invoke(null, key)
            if (v is String) v else null
        } catch (_: Throwable) {
            null
        }
    }
}
