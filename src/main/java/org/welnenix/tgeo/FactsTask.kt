/*
 * Runnable that dumps view facts for a tag. Any failure is noted under "facts_" plus the tag
 * instead of being thrown.
 */
package org.welnenix.tgeo

import android.view.View

class FactsTask(private val target: View, private val tag: String) : Runnable {
    override fun run() {
        try {
            TmapTools.dumpFacts(target, tag)
        } catch (t: Throwable) {
            TmapTools.note("facts_" + tag, t)
        }
    }
}
