/*
 * Runnable that calls TmapTools.calibrate for the following round, round plus one.
 */
package org.welnenix.tgeo

class CalibrateNextRound(private val round: Int) : Runnable {
    override fun run() = TmapTools.calibrate(round + 1)
}
