/*
 * Draws a toggle whose look follows a single progress value, 0 for off and 1 for on, which drives
 * the thumb position and both color crossfades. setChecked either snaps progress or hands it to a
 * spring driver created on first use, whose sink writes progress back and redraws. The spring can
 * carry progress outside 0..1, so onDraw clamps it for position and color. Touches track whether
 * the finger is still inside to show the pressed scale, and a release inside goes through
 * performClick, which toggles the state and notifies the listener.
 */
package org.welnenix.core

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.ceil

/**
 * Toggle switch: a 49×28dp pill track and a 20dp thumb inset 4dp, moved by a 0.7/987
 * spring, with track/thumb color crossfades. The thumb grows while pressed.
 * Reports itself to accessibility as a switch with its checked state.
 */
class GlassSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    /**
     * Fired only from performClick, so only by toggles; setChecked and the isChecked setter change
     * the state without calling it.
     */
    fun interface OnCheckedChange {
        fun onCheckedChanged(view: GlassSwitch, checked: Boolean)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    private val trackW: Float
    private val trackH: Float
    private val thumbSize: Float
    private val pad: Float
    private val radius: Float
    private val viewH: Float

    /** spring driver for [progress], created on the first animated change */
    private var driver: HyperMotion.Driver? = null
    private var anim: ValueAnimator? = null // never started, only cancelled
    private var pressed = false

    // track and thumb colors, crossfaded by [progress]
    private var trackOff = 0xFFE6E6E6.toInt()
    private var trackOn = 0xFF3482FF.toInt()
    private var thumbOff = 0xFFFFFFFF.toInt()   // thumb color when off
    private var thumbOn = 0xFFFFFFFF.toInt()    // thumb color when on

    /**
     * checkedState is the logical value and changes at once; progress follows it, either
     * immediately or through the spring.
     */
    private var checkedState = false
    private var enabledState = true
    private var progress = 0f          // 0 = off, 1 = on
    private var listener: OnCheckedChange? = null
    private var label: String? = null

    /**
     * All sizes are dp constants scaled by the screen density, and the description is set here so
     * the view has one before any setLabel call.
     */
    init {
        isClickable = true
        isFocusable = true
        val d = context.resources.displayMetrics.density
        trackW = TRACK_W_DP * d
        trackH = TRACK_H_DP * d
        thumbSize = THUMB_DP * d
        pad = PAD_DP * d
        radius = trackH / 2f
        // measured at touch-target height; the track is drawn centered inside
        viewH = TOUCH_H_DP * d
        refreshDescription()
    }

    fun setTrackColors(off: Int, on: Int) { trackOff = off; trackOn = on; invalidate() }
    fun setThumbColors(off: Int, on: Int) { thumbOff = off; thumbOn = on; invalidate() }
    fun setLabel(value: String?) { label = value; refreshDescription() }

    fun setOnCheckedChange(l: OnCheckedChange?) { listener = l }

    var isChecked: Boolean
        get() = checkedState
        set(value) = setChecked(value, animate = true)

    /**
     * Without animation, the spring is also cancelled and snapped, so a later animated change
     * starts from the new value. With animation, an unchanged value still retargets the spring if
     * progress is away from the target.
     */
    fun setChecked(value: Boolean, animate: Boolean) {
        val changed = checkedState != value
        checkedState = value
        val target = if (value) 1f else 0f
        if (!animate) {
            cancelAnim()
            progress = target
            driver?.snapTo(target)
            // Only the description refresh depends on changed; invalidate and return run on every
            // non-animated call.
            if (changed) refreshDescription(); invalidate(); return
        }
        if (!changed && progress == target) return
        if (changed) refreshDescription()
        animateTo(target)
    }

    /** animates [progress] to [target] on a 0.7/987 spring */
    private fun animateTo(target: Float) {
        // The driver is created once, starting at the current progress, and bindTo(this) is called
        // on it; later calls only give it a new target.
        if (driver == null) {
            driver = HyperMotion.Driver(HyperMotion.Spring.ofStiffness(0.7f, 987f, progress), object : HyperMotion.Driver.Sink {
                override fun onValue(v: Float) { progress = v; invalidate() }
            }).bindTo(this)
        }
        driver?.to(target)
    }

    private fun cancelAnim() {
        driver?.cancel()
        anim?.cancel(); anim = null
    }

    /** cancel so nothing animates past detach */
    override fun onDetachedFromWindow() { cancelAnim(); super.onDetachedFromWindow() }

    override fun isEnabled(): Boolean = enabledState
    /**
     * enabledState backs the isEnabled override and is set before super.setEnabled, so the
     * override reports the new value from then on; disabling also drops any pressed scale.
     */
    override fun setEnabled(value: Boolean) {
        if (enabledState == value) return
        enabledState = value
        super.setEnabled(value)
        if (!value) { pressed = false; releasePress() }
        invalidate()
    }

    /**
     * Asks for the 49 dp track width and the 48 dp touch height, and resolveSize fits both to the
     * parent's constraints.
     */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        setMeasuredDimension(View.resolveSize(ceil(trackW.toDouble()).toInt(), wSpec), View.resolveSize(ceil(viewH.toDouble()).toInt(), hSpec))
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!enabledState) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                HyperMotion.press(this, true, 0.94f)
                invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Leaving the view bounds drops the pressed look and coming back restores it;
                // press is updated only when the inside state flips.
                val inside = e.x >= 0 && e.x <= width && e.y >= 0 && e.y <= height
                if (pressed != inside) { pressed = inside; HyperMotion.press(this, inside, 0.94f); invalidate() }
                return true
            }
            MotionEvent.ACTION_UP -> {
                releasePress()
                // A release counts as a click only if the finger ended inside the view;
                // releasePress runs first either way.
                if (pressed) { pressed = false; invalidate(); performClick() }
                return true
            }
            MotionEvent.ACTION_CANCEL -> { pressed = false; releasePress(); invalidate(); return true }
        }
        return super.onTouchEvent(e)
    }

    private fun releasePress() {
        HyperMotion.press(this, false, 0.94f)
    }

    /**
     * Toggles from the current state, whether it is reached from touch or called in code; a
     * disabled switch still returns true but changes nothing.
     */
    override fun performClick(): Boolean {
        super.performClick()
        if (!enabledState) return true
        val next = !checkedState
        setChecked(next, animate = true)
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        listener?.onCheckedChanged(this, next)
        return true
    }

    // a switch must read as a switch to Talkback: name the switched item and the state
    private fun refreshDescription() {
        // The description is the label, or a fixed fallback text, followed by a suffix chosen by
        // the checked state.
        contentDescription = (label ?: "开关") + (if (checkedState) "，已开启" else "，已关闭")
    }

    /**
     * Reporting the platform Switch class name and a checkable state lets accessibility services
     * treat this view as a switch.
     */
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = android.widget.Switch::class.java.name
        info.isCheckable = true
        info.isChecked = checkedState
        info.isEnabled = enabledState
    }

    override fun onDraw(canvas: Canvas) {
        // Position and colors use the clamped p, while raw keeps the spring's overshoot for the
        // thumb scale below.
        val p = progress.coerceIn(0f, 1f)
        val raw = progress
        val track = UiKit.blend(trackOff, trackOn, p)
        val thumb = UiKit.blend(thumbOff, thumbOn, p)
        // Disabled drawing scales each alpha by 0x78/255: the opaque track ends at alpha 120, and
        // the 0x1F shadow at 31 × 120 / 255 = 14.
        val dim = if (enabledState) 0xFF else 0x78
        val left = (width - trackW) / 2f
        val cy = height / 2f
        val top = cy - trackH / 2f

        paint.style = Paint.Style.FILL
        paint.alpha = dim
        rect.set(left, top, left + trackW, top + trackH)
        paint.color = track
        // Setting the color replaced the alpha set above, so dim is multiplied into the color's
        // own alpha after each color change.
        paint.alpha = paint.alpha * dim / 255
        canvas.drawRoundRect(rect, radius, radius, paint)

        // the thumb grows while pressed, and slightly while the spring runs outside 0..1
        val scale = when {
            pressed -> THUMB_PRESS_SCALE
            // Example: raw 1.06 gives p = 1 and a scale of 1 + 0.03 = 1.03; the overshoot term is
            // capped at +0.08, and a press uses the fixed 1.127 instead.
            kotlin.math.abs(raw - p) > 0.001f -> 1f + (kotlin.math.abs(raw - p) * 0.5f).coerceAtMost(0.08f)
            else -> 1f
        }
        val r = thumbSize / 2f * scale
        // The travel is 49 − 8 − 20 = 21 dp, so the thumb center moves from left + 14 dp at p = 0
        // to left + 35 dp at p = 1.
        val travel = trackW - pad * 2f - thumbSize
        val cx = left + pad + thumbSize / 2f + travel * p
        paint.color = 0x1F000000
        paint.alpha = paint.alpha * dim / 255
        canvas.drawCircle(cx, cy + r * 0.1f, r, paint)
        paint.color = thumb
        paint.alpha = paint.alpha * dim / 255
        canvas.drawCircle(cx, cy, r, paint)
        paint.alpha = 0xFF
    }

    companion object {
        private const val TRACK_W_DP = 49f
        private const val TRACK_H_DP = 28f
        private const val THUMB_DP = 20f
        private const val PAD_DP = 4f
        private const val TOUCH_H_DP = 48f
        private const val THUMB_PRESS_SCALE = 1.127f
    }
}
