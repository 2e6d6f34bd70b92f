/*
 * Caps the ScrollView's measured height at half the screen height while leaving its width to the
 * parent.
 */
package org.welnenix.core

import android.content.Context
import android.view.View
import android.widget.ScrollView

/**
 * 高度不超过屏幕 50% 的 ScrollView；只限制高度，不强迫内容滚动。
 */
class BoundedScrollView(context: Context) : ScrollView(context) {
    override fun onMeasure(ws: Int, hs: Int) {
        val cap = (resources.displayMetrics.heightPixels * 0.5f).toInt()
        // With an unspecified parent the cap applies directly; otherwise the smaller wins. For
        // example, a 2000px screen with a 1500px parent yields AT_MOST 1000.
        val spec = if (View.MeasureSpec.getMode(hs) == View.MeasureSpec.UNSPECIFIED) cap
                   else minOf(View.MeasureSpec.getSize(hs), cap)
        super.onMeasure(ws, View.MeasureSpec.makeMeasureSpec(spec, View.MeasureSpec.AT_MOST))
    }
}
