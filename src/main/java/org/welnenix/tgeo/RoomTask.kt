/*
 * Runnable that clears TmapTools.roomScheduled, then starts calibration from round 0.
 */
package org.welnenix.tgeo

class RoomTask : Runnable {
    override fun run() {
        TmapTools.roomScheduled = false
        TmapTools.calibrate(0)
    }
}
