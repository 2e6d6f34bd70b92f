/*
 * The three density-scaled constants set a window for top and an expected height between top and
 * bottom. All checks must pass, and value must equal the chosen edge, before anything is
 * subtracted.
 */
package org.welnenix.geoassist

import kotlin.math.abs

/**
 * 隐藏标签栏时，若 top/bottom 符合预留区域的布局，则从取值中减去预留高度；否则原样返回。
 */
object AmapHomeGeometry {
    @JvmStatic
    fun minimum(
        value: Int,
        top: Int,
        bottom: Int,
        bottomSearch: Boolean,
        hiddenTabs: Boolean,
        density: Float,
    ): Int {
        if (!hiddenTabs || density.isInfinite() || density.isNaN() || density <= 0f) return value
        // At density 2, modifier is 212 and filter is 92. With top 300 and bottom 392 both checks
        // pass, so with bottomSearch a value of 392 returns 180.
        val modifier = Math.round(106f * density)
        val filter = Math.round(152f * density) - modifier
        val isHome = top.toLong() - modifier in 0..Math.round(96f * density)
        val isResizedFilter = abs(bottom.toLong() - top - filter) <= 1L
        return if (isHome && isResizedFilter && value == if (bottomSearch) bottom else top) {
            value - modifier
        } else {
            value
        }
    }
}
