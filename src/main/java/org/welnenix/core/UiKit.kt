/*
 * Helpers for panel widgets: dp-to-pixel conversion from the display density, per-channel ARGB
 * colour blending, rounded outlined and ripple backgrounds, and a press-scale touch listener. The
 * helpers share no state; dp rounds the result of dpf, and pressable hands the scaling to
 * HyperMotion.
 */
package org.welnenix.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.MotionEvent
import android.view.View

/** 面板控件共用的小工具：dp 换算、颜色插值、圆角背景与按压缩放。 */
object UiKit {
    /** 按通道线性插值 ARGB 颜色，t 取 0..1。 */
    @JvmStatic
    fun blend(from: Int, to: Int, t: Float): Int {
        // Clamping means an out-of-range t still gives an endpoint colour rather than overshooting
        // a channel.
        val f = t.coerceIn(0f, 1f)
        var out = 0
        // Alpha, red, green and blue are each blended on their own. For example, 0xFF000000 to
        // 0xFFFFFFFF at t=0.5 keeps alpha at 255, and each colour channel becomes
        // round(127.5)=128, giving 0xFF808080.
        for (shift in intArrayOf(24, 16, 8, 0)) {
            val a = (from ushr shift) and 0xFF
            val b = (to ushr shift) and 0xFF
            out = out or (Math.round(a + (b - a) * f) shl shift)
        }
        return out
    }

    /**
     * Unrounded pixels: v times density.
     */
    @JvmStatic
    fun dpf(ctx: Context, v: Float): Float = v * ctx.resources.displayMetrics.density

    /**
     * Rounds to the nearest pixel: at density 2.75, 1.5 dp is 4.125 px and becomes 4.
     */
    @JvmStatic
    fun dp(ctx: Context, v: Float): Int = Math.round(dpf(ctx, v))

    /** 圆角填充 + 描边。 */
    @JvmStatic
    fun outlined(fill: Int, stroke: Int, strokeWidthPx: Int, radiusPx: Float): Drawable =
        GradientDrawable().apply { setColor(fill); setStroke(strokeWidthPx, stroke); cornerRadius = radiusPx }

    /** 无底色的圆角水波纹。 */
    @JvmStatic
    fun rippleBare(color: Int, radiusPx: Float): Drawable =
        RippleDrawable(ColorStateList.valueOf(color), null,
            GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = radiusPx })

    /** 按下时缩小到 scale，松开恢复；不拦截点击。 */
    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun pressable(view: View, scale: Float) {
        // This replaces any touch listener already set on the view.
        view.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> HyperMotion.press(v, true, scale)
                // CANCEL also restores the scale, so a gesture taken over by a parent does not
                // leave the view shrunk.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> HyperMotion.press(v, false, scale)
            }
            // Returning false leaves the event unconsumed, so normal click handling still runs.
            false
        }
    }
}
