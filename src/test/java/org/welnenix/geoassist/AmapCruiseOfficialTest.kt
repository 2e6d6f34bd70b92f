/*
 * Tests the FORCE_TRUE hooker on a method shaped like setAutoEnterDriveRadar. The value that
 * reaches the page follows the cruise_official and cruise_force_off switches, and, through
 * AmapCruiseOfficial.onSpeed, a speed held long enough. Store changes are applied again to the
 * page the hooker last saw, through the store's listener. put idles the main looper after each
 * write, so those listener callbacks have run before the asserts.
 */
package org.welnenix.geoassist

import android.location.Location
import android.os.Looper
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.standin.LocalFramework
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AmapCruiseOfficialTest {

    /** Stand-in for the route result page's radar setter. */
    class Page {
        /**
         * radar stays null until the setter body first runs.
         */
        var radar: Boolean? = null
        fun setAutoEnterDriveRadar(on: Boolean) { radar = on }
    }

    private fun put(vararg kv: Pair<String, Boolean>) {
        val e = LocalFramework.store("nk_amap_prefs").edit()
        for ((k, v) in kv) e.putBoolean(k, v)
        e.commit()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun radarFollowsTheCruiseSwitchesAndTheirChanges() {
        H.module = ModuleEntry()
        put("cruise_official" to false, "cruise_force_off" to false)
        Config.invalidate()
        Config.snapshot()
        val setter = Page::class.java.getDeclaredMethod("setAutoEnterDriveRadar", Boolean::class.javaPrimitiveType)
        // FORCE_TRUE is not public, so it is read reflectively from its static field.
        val hooker = AmapCruiseOfficial::class.java.getDeclaredField("FORCE_TRUE")
            .apply { isAccessible = true }.get(null) as XposedInterface.Hooker
        H.hook(setter, "test_cruise", hooker)
        val page = Page()
        // Neither switch forces: the page's own request stands.
        LocalFramework.call(setter, page, false)
        assertEquals(false, page.radar)
        // The official switch turns it on; the change reaches the recorded page through the store's listener.
        put("cruise_official" to true)
        assertEquals(true, page.radar)
        // Force-off wins over both the switch and a request.
        put("cruise_force_off" to true)
        assertEquals(false, page.radar)
        LocalFramework.call(setter, page, true)
        assertEquals(false, page.radar)
        put("cruise_force_off" to false, "cruise_official" to false)
        // With both switches off again, the page's last request (true, made while force-off held
        // it false) is what it gets.
        assertEquals(true, page.radar)
        LocalFramework.reset()
    }

    @Test
    fun cruiseAutoTurnsTheRadarOnOnceTheSpeedHoldsForItsTime() {
        H.module = ModuleEntry()
        // Thresholds for this test: 10 km/h for 5 s.
        LocalFramework.store("nk_amap_prefs").edit().putInt("cruise_min_kmh", 10).putInt("cruise_drive_sec", 5).commit()
        put("cruise_official" to false, "cruise_force_off" to false)
        val setter = Page::class.java.getDeclaredMethod("setAutoEnterDriveRadar", Boolean::class.javaPrimitiveType)
        H.hook(setter, "test_cruise", AmapCruiseOfficial::class.java.getDeclaredField("FORCE_TRUE")
            .apply { isAccessible = true }.get(null) as XposedInterface.Hooker)
        val page = Page()
        LocalFramework.call(setter, page, false)
        fun drive(kmh: Float, sec: Long) {
            // Location speed is in m/s, so 20 km/h is passed as about 5.56.
            AmapCruiseOfficial.onSpeed(Location("gps").apply { speed = kmh / 3.6f })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
        }
        // 3 s fast, then a slow fix: the count starts again, so 8 s after the first fix is not enough.
        drive(20f, 3); drive(5f, 1); drive(20f, 4); drive(20f, 1)
        assertEquals(false, page.radar)
        // Trace: fast fixes come at 0 s, a slow fix at 3 s restarts the run, and fast fixes come
        // at 4, 8 and 9 s. The fix at 8 s is only 4 s into the run, and idling to 9 s changed
        // nothing; the fix at 9 s meets the 5 s and turns the radar on.
        drive(20f, 0)
        assertEquals(true, page.radar)
        LocalFramework.reset()
    }
}
