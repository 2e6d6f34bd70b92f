package org.welnenix.geoassist

import android.util.Log

import io.github.libxposed.api.XposedInterface

// Logs the first few writes of the QuickLink key with a stack trace to find the writer. Bounded.
class SpWriterHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        try {
            val key = chain.getArg(0)
            val v = chain.getArg(1)
            // spWriteLogs caps this at three logged writes; later writes pass silently.
            if ("QuickLinkVODataV2-internal" == key && AmapSearchGrid.spWriteLogs < 3) {
                AmapSearchGrid.spWriteLogs++
                H.log(Log.INFO, "NKGeo", "event=search_grid_spwrite key=" + key +
                    " len=" + (v?.toString()?.length ?: -1) + " stack=" + AmapSearchGrid.stack())
            }
        } catch (_: Throwable) {}
        // The write always proceeds with its original arguments.
        return chain.proceed()
    }
}
