/*
 * Draws and drives a discrete slider whose integer position runs from 0 to stops − 1 and maps
 * linearly onto the thumb's horizontal travel. onTouchEvent decides once per gesture whether to
 * keep it. A horizontal move past the touch slop starts a drag and stops ancestors from
 * intercepting, while a mostly vertical one hands the gesture back. During a drag,
 * setPositionFromX snaps x to the nearest stop and reports unsettled changes, and a release goes
 * through performClick, which reports the settled position. channelCenterY sets the track's
 * height, and both rebuildFill and onDraw read it, so the gradient must be rebuilt whenever the
 * height or the band changes.
 */
package org.welnenix.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Discrete-position slider: a tinted track, a gradient fill up to the thumb and a white
 * thumb. The widget reports an integer [position] in [[0, stops)]; the *mapping* from
 * domain value to position is the caller's.
 */
class GlassSlider(
    context: Context,
) : View(context) {
    /**
     * Called with settled = false for each stop crossed during a drag, and with settled = true
     * from performClick on a release or tap, or on a cancel after a drag; a tap that lands on a
     * new stop produces both calls.
     */
    fun interface OnPositionChange {
        fun onPositionChanged(view: GlassSlider, position: Int, settled: Boolean)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var fill: LinearGradient? = null

    /**
     * setStops keeps this at 2 or more, so stops − 1 is never zero where it divides or scales.
     */
    private var stops = 2
    private var pos = 0
    private var trackOff = 0x2E8A94A4
    private var trackOnTop = 0xFF3D82FF.toInt()
    private var trackOn = 0xFF0A6CF5.toInt()
    private var listener: OnPositionChange? = null

    /** 0 (or >= view height) = track centered vertically; otherwise the track is centered in a bottom band of this thickness. */
    private var trackBand = 0f

    private val touchSlop: Int
    private val trackH: Float
    private val thumbR: Float
    private val viewH: Float
    private val overhang: Float
    private val radius: Float

    /**
     * Gesture flags, reset on each ACTION_DOWN: tracking means the gesture is still ours, dragging
     * that a horizontal move passed the slop, and yielded that a vertical move gave it up; pressed
     * only changes the thumb shadow and ring.
     */
    private var pressed = false
    private var tracking = false
    private var dragging = false
    private var yielded = false
    private var downX = 0f
    private var downY = 0f

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        val d = context.resources.displayMetrics.density
        trackH = TRACK_H_DP * d
        thumbR = THUMB_DP * d / 2f
        viewH = TOUCH_H_DP * d
        overhang = OVERHANG_DP * d
        radius = trackH / 2f
        isClickable = true
        isFocusable = true
    }

    /**
     * The fill gradient's y range depends on the band through channelCenterY, so it is rebuilt
     * here as well as on resize.
     */
    fun setTrackBandDp(dp: Float) {
        trackBand = resources.displayMetrics.density * dp
        rebuildFill(); invalidate()
    }

    /**
     * Example: a height of 96 px and a 40 px band put the track center at 96 − 20 = 76; a band of
     * 0, or one at least the height, gives 48.
     */
    private fun channelCenterY(): Float {
        val h = height.toFloat()
        if (trackBand <= 0f || trackBand >= h) return h / 2f
        return h - trackBand / 2f
    }

    /**
     * Counts below 2 become 2, and a position past the new last stop is pulled back to it; neither
     * case notifies the listener.
     */
    fun setStops(count: Int) {
        val c = max(2, count)
        if (c == stops) return
        stops = c
        if (pos >= stops) pos = stops - 1
        invalidate()
    }

    var position: Int
        get() = pos
        set(value) {
            // Values are clamped to [0, stops − 1]; programmatic changes give no haptic tick and
            // no listener call.
            val c = max(0, min(stops - 1, value))
            if (c == pos) return
            pos = c; invalidate()
        }

    fun setTrackColors(off: Int, on: Int, onTop: Int) {
        trackOff = off; trackOn = on; trackOnTop = onTop
        rebuildFill(); invalidate()
    }

    fun setOnPositionChange(l: OnPositionChange?) { listener = l }

    /**
     * With no width constraint the slider asks for 8 × thumbR, which is four thumb diameters; any
     * result is raised to at least one thumb diameter wide and the full touch height tall.
     */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = if (MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED) ceil(thumbR * 8.0).toInt() else MeasureSpec.getSize(wSpec)
        val h = if (MeasureSpec.getMode(hSpec) == MeasureSpec.UNSPECIFIED) ceil(viewH.toDouble()).toInt() else MeasureSpec.getSize(hSpec)
        setMeasuredDimension(max(w, ceil(thumbR * 2.0).toInt()), max(h, ceil(viewH.toDouble()).toInt()))
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        rebuildFill()
    }

    private fun rebuildFill() {
        // vertical gradient across the track thickness, from trackOnTop to trackOn
        val cy = channelCenterY()
        fill = LinearGradient(0f, cy - trackH / 2f, 0f, cy + trackH / 2f, trackOnTop, trackOn, Shader.TileMode.CLAMP)
    }

    /**
     * The track runs 5 dp in from each edge while the thumb center stops 10 dp in, so at either
     * end the track's rounded cap sits under the thumb; channelRight keeps the track at least 1 px
     * long.
     */
    private fun channelLeft(): Float = overhang
    private fun channelRight(): Float = max(channelLeft() + 1f, width - overhang)
    /** the thumb center travels between thumbR and width - thumbR, so the thumb stays inside the view */
    private fun travelLeft(): Float = thumbR
    private fun travelRight(): Float = max(travelLeft(), width - thumbR)

    /**
     * Example: a width of 300 px at density 2 gives thumbR 20 and a travel of 20..280; with 5
     * stops, position 2 is f = 0.5 and a center of 150.
     */
    private fun thumbCenterX(): Float {
        val l = travelLeft(); val r = travelRight()
        if (r <= l) return width / 2f
        val f = if (stops <= 1) 0f else pos.toFloat() / (stops - 1)
        return l + f * (r - l)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y
                tracking = true; dragging = false; yielded = false
                pressed = true; invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (yielded) return false
                if (!tracking) return false
                // Until either axis passes the slop, moves are consumed without changing the
                // position.
                if (!dragging) {
                    val dx = kotlin.math.abs(e.x - downX)
                    val dy = kotlin.math.abs(e.y - downY)
                    when {
                        // a mostly vertical move hands the gesture back to the parent
                        dy > touchSlop && dy >= dx -> { yielded = true; tracking = false; pressed = false; releaseGesture(); invalidate(); return false }
                        // Horizontal needs dx to beat dy by 15%: with a slop of 16, dx 20 and dy
                        // 15 start a drag (20 > 17.25), while dx 20 and dy 18 keep waiting.
                        dx > touchSlop && dx > 1.15f * dy -> { dragging = true; claimGesture(true); setPositionFromX(e.x, fromUser = true) }
                        else -> {}
                    }
                    return true
                }
                setPositionFromX(e.x, fromUser = true); return true
            }
            MotionEvent.ACTION_UP -> {
                val wasDrag = dragging; val wasYielded = yielded; val wasTracking = tracking
                dragging = false; yielded = false; tracking = false
                pressed = false; releaseGesture(); invalidate()
                if (!wasTracking || wasYielded) return false
                // a drag, or a tap that barely moved, settles at the release point
                if (wasDrag || hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) <= touchSlop * 1.5) {
                    setPositionFromX(e.x, fromUser = true); performClick()
                }
                return true
            }
            // A cancelled drag keeps the position it reached and reports it as settled; a
            // cancelled tap changes nothing and returns false.
            MotionEvent.ACTION_CANCEL -> {
                val wasDrag = dragging
                dragging = false; yielded = false; tracking = false
                pressed = false; releaseGesture(); invalidate()
                if (wasDrag) listener?.onPositionChanged(this, pos, true)
                return wasDrag
            }
        }
        return super.onTouchEvent(e)
    }

    /** keep a horizontal gesture ours for the rest of it (then let the next one go) */
    private fun claimGesture(claim: Boolean) {
        // set the flag on every ancestor, up to 32 levels
        var p = parent; var n = 0
        // Each ancestor, up to 32 levels, gets the same flag; releaseGesture passes false to undo
        // a claim.
        while (n++ < 32 && p != null) {
            p.requestDisallowInterceptTouchEvent(claim)
            p = p.parent
        }
    }

    private fun releaseGesture() = claimGesture(false)

    override fun onDetachedFromWindow() {
        // never leave an ancestor in the disallow state
        releaseGesture(); tracking = false; pressed = false
        super.onDetachedFromWindow()
    }

    /**
     * Example: with a travel of 20..280 and 5 stops, x = 200 gives f ≈ 0.692, and 0.692 × 4 ≈ 2.77
     * rounds to stop 3. An x outside the travel clamps to the first or last stop, and an unchanged
     * stop returns before the tick and the callback.
     */
    private fun setPositionFromX(x: Float, fromUser: Boolean) {
        val l = travelLeft(); val r = travelRight()
        val f = if (r <= l) 0f else (x - l) / (r - l)
        var p = Math.round(f * (stops - 1))
        if (p < 0) p = 0; if (p > stops - 1) p = stops - 1
        if (p == pos) return
        pos = p; invalidate()
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        if (fromUser) listener?.onPositionChanged(this, pos, settled = false)
    }

    /**
     * Reports the current position as settled even when it did not change.
     */
    override fun performClick(): Boolean {
        super.performClick()
        listener?.onPositionChanged(this, pos, settled = true)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val cx = thumbCenterX()
        val cy = channelCenterY()
        val l = channelLeft(); val r = channelRight()
        val top = cy - trackH / 2f; val bottom = cy + trackH / 2f

        // full track in the off color, then the gradient fill up to the thumb
        paint.style = Paint.Style.FILL; paint.shader = null
        paint.color = trackOff
        rect.set(l, top, r, bottom); canvas.drawRoundRect(rect, radius, radius, paint)
        val f = fill
        // The fill is drawn only when the thumb center lies right of the track start, and it is
        // cut at the track end; the thumb disc drawn next covers its right edge.
        if (cx > l && f != null) {
            paint.shader = f
            rect.set(l, top, min(cx, r), bottom); canvas.drawRoundRect(rect, radius, radius, paint)
            paint.shader = null
        }

        // thumb: shadow, white disc and a ring in the on color
        paint.color = if (pressed) 0x40000000 else 0x2E000000
        canvas.drawCircle(cx, cy + thumbR * 0.1f, thumbR, paint)
        paint.color = Color.WHITE
        canvas.drawCircle(cx, cy, thumbR, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = UiKit.dpf(context, 1.4f)
        paint.color = trackOn
        // The ring is fully opaque while pressed and at 0xAA alpha otherwise; style and alpha are
        // reset afterwards because one paint serves every draw call.
        paint.alpha = if (pressed) 0xFF else 0xAA
        canvas.drawCircle(cx, cy, thumbR - paint.strokeWidth / 2f, paint)
        paint.style = Paint.Style.FILL; paint.alpha = 0xFF
    }

    companion object {
        private const val TRACK_H_DP = 6f
        private const val THUMB_DP = 20f
        private const val TOUCH_H_DP = 48f
        private const val OVERHANG_DP = 5f
    }
}
