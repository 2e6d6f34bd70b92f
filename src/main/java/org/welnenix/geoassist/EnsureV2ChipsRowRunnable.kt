package org.welnenix.geoassist

import android.view.ViewGroup

class EnsureV2ChipsRowRunnable(private val group: ViewGroup) : Runnable {
    // Drops the chips row for good once the attached panel ends up with zero height.
    override fun run() {
        // Once blown, the fuse stays set, so every later run returns here.
        if (AmapNativeHome.chipsFuseBlown) return
        // A detached panel, or one already laid out with height, is left untouched.
        if (!group.isAttachedToWindow || group.height > 0) return
        AmapNativeHome.chipsFuseBlown = true
        AmapNativeHome.findNativeChipsRow(group)?.let(group::removeView)
        H.log("event=home_chips_fuse_blown reason=panel_height_zero")
    }
}
