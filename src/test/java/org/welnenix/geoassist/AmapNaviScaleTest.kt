package org.welnenix.geoassist

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AmapNaviScaleTest {

    @Test
    fun headerScalesOnlyInLandscapeWithinRoomAndPanelRange() {
        // Landscape, room to spare: the requested percent wins.
        assertEquals(1.5f, AmapNaviScale.fitScale(150, 2000, 1000, 100, 50, 600, 200), 0.001f)
        // Portrait or an unmeasured header leaves it as is.
        assertEquals(1f, AmapNaviScale.fitScale(200, 1000, 2000, 0, 0, 300, 100), 0.001f)
        assertEquals(1f, AmapNaviScale.fitScale(200, 2000, 1000, 0, 0, 0, 100), 0.001f)
        // Past the panel's 200 % the request is clamped; the height below the header caps it.
        assertEquals(2f, AmapNaviScale.fitScale(300, 4000, 1000, 0, 0, 400, 100), 0.001f)
        assertEquals(1.25f, AmapNaviScale.fitScale(200, 4000, 1000, 0, 500, 400, 400), 0.001f)
        // A header that already overflows never shrinks.
        assertEquals(1f, AmapNaviScale.fitScale(150, 2000, 1000, 0, 900, 600, 200), 0.001f)
    }
}
