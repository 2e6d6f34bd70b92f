/*
 * Dumps the splash toolbox panel, or the view itself when that field is missing or not a View, and
 * then the root view.
 */
package org.welnenix.geoassist

import android.view.View

class DumpSplashTreeTask(private val view: View) : Runnable {
    override fun run() {
        // Any failure during the dump is swallowed.
        runCatching {
            val root = view.rootView
            AmapNativeHome.dumpTree("qs", H.getObjectField(view, "mSplashToolboxPanel") as? View ?: view)
            root?.let { AmapNativeHome.dumpTree("root", it) }
        }
    }
}
