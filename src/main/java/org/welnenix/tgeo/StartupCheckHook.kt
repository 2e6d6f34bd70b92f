/*
 * Replaces the hooked method entirely: the original never runs, and each call is counted and
 * returns null.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

class StartupCheckHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        Diag.hit("tmap_update_check_blocked")
        return null
    }
}
