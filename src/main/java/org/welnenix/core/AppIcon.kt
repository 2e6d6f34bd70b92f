/*
 * Custom View that draws the app icon: a rounded square with a vertical two-color gradient picked
 * by vendor index, a white map pin centered on it, and a hole in the pin head painted in the
 * bottom color. setVendor changes the index and requests a redraw. onDraw derives all geometry
 * from the current size.
 */
package org.welnenix.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * App 图标：按 vendor 渐变底 + 居中白水滴。
 */
class AppIcon(c: Context, initialVendor: Int) : View(c) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
    private val box = RectF()
    private val pin = Path()
    /**
     * Clamping means an index like 5 or -1 picks the last or first color pair instead of reading
     * past the arrays.
     */
    private var vendor: Int = initialVendor.coerceIn(0, BRAND_TOP.size - 1)

    fun setVendor(v: Int) {
        vendor = v.coerceIn(0, BRAND_TOP.size - 1)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        // Example: a 100×100 view gives corner radius 23.5, pin head radius 20 at (50, 42), tip at
        // y 80, and hole radius 8.
        val r = minOf(w, h) * 0.235f
        box.set(0f, 0f, w, h)
        fill.shader = LinearGradient(0f, 0f, 0f, h, BRAND_TOP[vendor], BRAND_BOTTOM[vendor], Shader.TileMode.CLAMP)
        canvas.drawRoundRect(box, r, r, fill)
        // The shader is cleared so the later drawCircle uses fill.color; a set shader would
        // override that color.
        fill.shader = null

        val cx = w * 0.5f; val cy = h * 0.42f; val rad = minOf(w, h) * 0.20f
        pin.reset()
        pin.addCircle(cx, cy, rad, Path.Direction.CW)
        // The pin's point is a triangle from two spots 0.62·rad off the head's center down to a
        // tip at 80% of the height.
        pin.moveTo(cx - rad * 0.62f, cy + rad * 0.62f)
        pin.lineTo(cx, h * 0.80f)
        pin.lineTo(cx + rad * 0.62f, cy + rad * 0.62f)
        pin.close()
        canvas.drawPath(pin, white)
        fill.color = BRAND_BOTTOM[vendor]
        canvas.drawCircle(cx, cy, rad * 0.40f, fill)
    }

    companion object {
        // 各 vendor 渐变顶色
        @JvmField
        val BRAND_TOP = intArrayOf(0xFF3D8BFF.toInt(), 0xFF4E9BFF.toInt(), 0xFF35C07A.toInt())
        // 各 vendor 渐变底色
        @JvmField
        val BRAND_BOTTOM = intArrayOf(0xFF0B57D0.toInt(), 0xFF1A6BE0.toInt(), 0xFF12875A.toInt())
    }
}
