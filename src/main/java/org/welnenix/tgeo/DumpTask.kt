/*
 * Runnable that dumps the view tree for a tag. Any failure is noted under "dump_" plus the tag
 * instead of being thrown.
 */
package org.welnenix.tgeo

import android.view.View

class DumpTask(private val target: View, private val tag: String) : Runnable {
    override fun run() {
        try {
            TmapTools.dumpTree(target, tag)
        } catch (t: Throwable) {
            TmapTools.note("dump_" + tag, t)
        }
    }
}
