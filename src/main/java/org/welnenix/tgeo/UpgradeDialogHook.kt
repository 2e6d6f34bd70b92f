/*
 * Replaces the hooked show entirely: the dialog is never displayed, the block is counted and null
 * is returned.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

class UpgradeDialogHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        Diag.hit("tmap_update_dialog_blocked")
        return null
    }
}
