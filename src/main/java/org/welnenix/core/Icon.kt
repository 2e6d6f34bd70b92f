/*
 * Draws a magnifying glass scaled to the view's smaller side; any other glyph value draws nothing.
 */
package org.welnenix.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** 线条图标；目前只有搜索放大镜（[SEARCH]）。 */
class Icon(context: Context, private val glyph: Int, color: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        val s = minOf(width, height).toFloat()
        if (s <= 0f || glyph != SEARCH) return
        paint.strokeWidth = s * 0.11f
        // 镜片圆心在左上，手柄指向右下角。
        val r = s * 0.3f; val c = s * 0.42f
        canvas.drawCircle(c, c, r, paint)
        // 0.7071 ≈ cos 45°, so h is where the lens rim meets the diagonal. With s = 100, r = 30
        // and c = 42, the handle runs from about 63.2 to 88.
        val h = c + r * 0.7071f
        canvas.drawLine(h, h, s * 0.88f, s * 0.88f, paint)
    }

    companion object {
        const val SEARCH = 13
    }
}
