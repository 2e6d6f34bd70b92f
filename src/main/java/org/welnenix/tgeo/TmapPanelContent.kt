package org.welnenix.tgeo

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup
import kotlin.math.roundToInt

/** Live view geometry for panels wrapping embedded TMap content. */
object TmapPanelContent {
    /** Bottom edge of [view] in [ancestor] coordinates, -1 if it is invalid. */
    @JvmStatic fun boxBottom(view: View, ancestor: View): Int {
        if (view.visibility != View.VISIBLE || view.height <= 0) return -1
        // Height plus each y offset up to ancestor. A 40px view at y 100 inside a parent at y 20
        // gives 160.
        var bottom = view.height.toFloat()
        var child: View = view
        var guard = 0
        while (child !== ancestor) {
            // Returns -1 for a hidden link, more than 25 hops, or an ancestor that is not in the
            // parent chain.
            if (child.visibility != View.VISIBLE || guard++ > 24) return -1
            val parent = child.parent as? View ?: return -1
            bottom += child.y - parent.scrollY
            child = parent
        }
        return bottom.roundToInt()
    }

    @JvmStatic fun bottom(root: View, ancestor: View): Int {
        var offset = 0f
        var child: View = root
        var guard = 0
        while (child !== ancestor) {
            if (child.visibility != View.VISIBLE || guard++ > 24) return -1
            val parent = child.parent as? View ?: return -1
            offset += child.y - parent.scrollY
            child = parent
        }
        // Visit at most 1200 views; an exhausted budget yields -1.
        val budget = intArrayOf(1200)
        return extent(root, offset, ancestor.height, 0, budget).roundToInt().takeIf { budget[0] > 0 }
            ?: -1
    }

    private fun extent(view: View, y: Float, viewport: Int, depth: Int, budget: IntArray): Float {
        // The budget is spent even on views that are skipped.
        if (budget[0]-- <= 0) return -1f
        if (depth > 24 || view.visibility != View.VISIBLE) return -1f
        // Skip the logo footer and tab bar containers.
        val viewName = view.javaClass.name
        if (viewName.contains("MapLogoFooterView") || viewName.contains("TabBarGroup") ||
            viewName.contains("GradientTabBarContainer")) return -1f
        if (view is ViewGroup) {
            var bottom = -1f
            repeat(view.childCount) {
                val child = view.getChildAt(it)
                val childBottom = extent(child, y + child.y - view.scrollY, viewport,
                    depth + 1, budget)
                bottom = maxOf(bottom, childBottom)
            }
            // A group without measurable content is -1. Otherwise the result is its lowest child
            // bottom plus paddingBottom.
            return if (bottom < 0f) -1f else bottom + view.paddingBottom
        }
        if (view.height <= 0 || view.width <= 0 || view.javaClass == View::class.java ||
            (viewport > 0 && view.height >= viewport * 0.8f)) return -1f
        // Fully transparent leaves count only if they are text or images.
        if (view.alpha == 0f && view !is TextView && view !is ImageView) return -1f
        return y + view.height
    }

    /**
     * Adds a crop for grids of five columns: 30dp for two rows, 40dp for three.
     * Other row counts return [baseHeight] unchanged.
     */
    @JvmStatic fun expandedGridHeight(baseHeight: Int, count: Int, density: Float): Int {
        if (baseHeight <= 0 || count <= 0 || density <= 0f) return baseHeight
        // Rounds up to rows: 7 items make 2 rows, so 30dp is added. At density 2.75 that is 82.5,
        // which rounds to 83px.
        val crop = when ((count + 4) / 5) { 2 -> 30; 3 -> 40; else -> 0 }
        return baseHeight + (crop * density).roundToInt()
    }

    /**
     * Top edge that keeps [contentBottom] above the dock and padding, clamped to
     * [0, collapsed]; Int.MIN_VALUE if the inputs are invalid.
     */
    @JvmStatic fun topLimit(viewport: Int, contentBottom: Int, dock: Int, padding: Int,
                            collapsed: Int): Int {
        if (viewport <= 0 || contentBottom <= 0 || collapsed < 0) return Int.MIN_VALUE
        // Negative dock or padding counts as 0. Viewport 2000, content 1200, dock 150 and padding
        // 50 give 600, which is then clamped to collapsed.
        return (viewport - contentBottom - dock.coerceAtLeast(0) - padding.coerceAtLeast(0))
            .coerceIn(0, collapsed)
    }

    /** The larger of the middle-state top and [topLimit]. */
    @JvmStatic fun compactTop(viewport: Int, contentBottom: Int, dock: Int, padding: Int,
                              collapsed: Int, middleHeight: Int): Int {
        if (viewport <= 0 || middleHeight <= 0 || collapsed < 0) return Int.MIN_VALUE
        val middleTop = (viewport - middleHeight).coerceIn(0, collapsed)
        val rowTop = topLimit(viewport, contentBottom, dock, padding, collapsed)
        // An invalid topLimit falls back to middleTop alone. With viewport 2000 and middle 900,
        // middleTop is 1100, which beats a rowTop of 600.
        return if (rowTop == Int.MIN_VALUE) middleTop else maxOf(middleTop, rowTop)
    }
}
