/*
 * Gates a show call shared by every dialog. Only a receiver whose runtime class name is exactly
 * the upgrade dialog or the slide dialog is suppressed: the block is counted and null is returned.
 * Subclasses and all other dialogs show normally.
 */
package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface

class DialogShowGateHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val name = chain.getThisObject()?.javaClass?.name
        if (name != "com.tencent.map.ama.upgrade.view.AppUpgradeDialog" &&
            name != "com.tencent.map.ama.upgrade.slidedialog.SlideDialog")
            return chain.proceed()
        Diag.hit("tmap_update_dialog_blocked")
        return null
    }
}
