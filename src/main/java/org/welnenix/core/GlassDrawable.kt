package org.welnenix.core

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Glass-plate drawable: a vertical fill blended from [tint], a top-left corner sheen
 * that fades into the base, a bottom inner shade, and a two-pass rim
 * (outer edge line + inset highlight).
 */
class GlassDrawable(
    host: View,
    private val radius: Float,
    private val tint: Int,
    /** map strengths to darker values on dark surfaces */
    private val dark: Boolean,
) : Drawable() {

    private val dp = host.resources.displayMetrics.density
    /**
     * Never thinner than one pixel, so at density 0.75 the rim is 1px rather than 0.75px.
     */
    private val rimW = max(1f, 1f * dp)

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sheen = Paint(Paint.ANTI_ALIAS_FLAG)
    private val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0x1A000000 }
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = rimW }
    private val rect = RectF()
    private val inset = RectF()
    private val clip = Path()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Empty or inverted bounds draw nothing, which also keeps every gradient below from having
        // zero extent.
        if (b.width() <= 0 || b.height() <= 0) return
        rect.set(b)
        // Radius is capped at half the shorter side: radius 24 on a 40px-tall rect becomes 20, a
        // full pill.
        val r = min(radius, min(rect.width(), rect.height()) / 2f)

        clip.reset(); clip.addRoundRect(rect, r, r, Path.Direction.CW)
        // The base, sheen and shade are plain rectangles; this clip rounds their corners. It is
        // restored before the rims, which stay unclipped.
        canvas.save(); canvas.clipPath(clip)

        // base fill: the tint blended toward a lighter top and a darker bottom; [dark] picks
        // darker blend targets
        val topC = if (dark) UiKit.blend(tint, 0xFF252A33.toInt(), 0.55f) else UiKit.blend(tint, 0xFFFFFFFF.toInt(), 0.45f)
        val botC = if (dark) UiKit.blend(tint, 0xFF0B0D12.toInt(), 0.45f) else UiKit.blend(tint, 0xFFE7EBF2.toInt(), 0.22f)
        fill.shader = LinearGradient(0f, rect.top, 0f, rect.bottom, intArrayOf(topC, botC), null, Shader.TileMode.CLAMP)
        canvas.drawRect(rect, fill)

        // top-left corner sheen: strongest at the corner, then the glass becomes the base color
        sheen.shader = LinearGradient(
            rect.left, rect.top, rect.left + rect.width() * 0.85f, rect.top + rect.height() * 0.85f,
            intArrayOf(if (dark) 0x17FFFFFF else 0x73FFFFFF, 0x00FFFFFF), floatArrayOf(0f, 0.58f), Shader.TileMode.CLAMP,
        )
        canvas.drawRect(rect, sheen)

        // bottom inner shade over the lowest 30%
        val shade = if (dark) 0x66000000 else 0x1A000000
        // Clear from the top to 70% of the height, then ramping to the shade: on a 100px rect the
        // shade starts at y=70.
        inner.shader = LinearGradient(0f, rect.top, 0f, rect.bottom, intArrayOf(0x00000000, 0x00000000, shade), floatArrayOf(0f, 0.7f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(rect, inner)
        canvas.restore()

        // outer edge line
        rim.shader = null
        rim.color = if (dark) 0x99000000.toInt() else 0x1A0B1220
        rim.strokeWidth = max(1f, dp)
        // Inset by half the stroke so the line's outer edge lands on the bounds: a 2px stroke is
        // inset 1px, with the corner radius reduced to match.
        inset.set(rect); inset.inset(rim.strokeWidth / 2f, rim.strokeWidth / 2f)
        canvas.drawRoundRect(inset, r - rim.strokeWidth / 2f, r - rim.strokeWidth / 2f, rim)
        // inset highlight line
        rim.color = if (dark) 0x24FFFFFF else 0xD9FFFFFF.toInt()
        rim.strokeWidth = 0.8f * dp
        inset.set(rect); inset.inset(1.4f * dp, 1.4f * dp)
        // Floored at 0 so a radius smaller than the 1.4dp inset never goes negative.
        canvas.drawRoundRect(inset, (r - 1.4f * dp).coerceAtLeast(0f), (r - 1.4f * dp).coerceAtLeast(0f), rim)
    }

    /**
     * Alpha and color filter reach the base fill paint only; the sheen, shade and rims ignore
     * them.
     */
    override fun setAlpha(alpha: Int) { fill.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { fill.colorFilter = colorFilter }
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
