package org.welnenix.geoassist

import io.github.libxposed.standin.LocalFramework
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AmapFpsCapTest {

    @Test
    fun capIsOffByDefaultAndFollowsTheTargetWithinRange() {
        H.module = ModuleEntry()
        // Past the first second of uptime, as in any host process.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val prefs = LocalFramework.store("nk_amap_prefs")
        prefs.edit().clear().commit()
        Config.invalidate()
        Config.snapshot()
        AmapFpsCap.invalidate()
        // The panel says 默认关闭: no cap, every hook leaves the engine alone.
        assertEquals(0, AmapFpsCap.target())
        // A stored change reaches the cached cap at once through the store's listener.
        prefs.edit().putBoolean("amap_fps_on", true).putInt("amap_fps_target", 90).commit()
        assertEquals(90, AmapFpsCap.target())
        prefs.edit().putInt("amap_fps_target", 500).commit()
        assertEquals(AmapFpsCap.DEFAULT_TARGET, AmapFpsCap.target())
        prefs.edit().putInt("amap_fps_target", 24).commit()
        assertEquals(AmapFpsCap.DEFAULT_TARGET, AmapFpsCap.target())
        prefs.edit().putBoolean("amap_fps_on", false).commit()
        assertEquals(0, AmapFpsCap.target())
    }
}
