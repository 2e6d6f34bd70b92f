package org.welnenix.bgeo

import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaiduPanelContentTest {

    @Test
    fun bottomOfVisibleLeavesInDrawerCoordinates() {
        val ctx = RuntimeEnvironment.getApplication()
        val drawer = FrameLayout(ctx)
        val root = FrameLayout(ctx)
        drawer.addView(root)
        fun leaf(t: Int, b: Int, id: Int = View.NO_ID) = View(ctx).also {
            it.id = id; root.addView(it); it.layout(0, t, 100, b)
        }
        root.layout(0, 100, 300, 400)
        root.translationY = 0.3f
        root.setPadding(0, 0, 0, 5)
        drawer.scrollTo(0, 20)
        leaf(0, 50)
        leaf(50, 120, id = 7)
        leaf(60, 200).visibility = View.INVISIBLE
        leaf(250, 250)
        // 100.3 - 20 + 50 + 5 padding = 135.3, rounded up; the excluded, hidden and empty leaves add nothing.
        assertEquals(136, BaiduPanelContent.bottom(root, drawer, intArrayOf(7)))
        assertEquals(206, BaiduPanelContent.bottom(root, drawer, intArrayOf()))
        root.getChildAt(0).visibility = View.GONE
        assertEquals(-1, BaiduPanelContent.bottom(root, drawer, intArrayOf(7)))
        assertEquals(-1, BaiduPanelContent.bottom(root, FrameLayout(ctx), intArrayOf()))
    }
}
