/*
 * Moves a damped spring toward a target one animation frame at a time and hands each value to a
 * Sink. A Driver owns the target and velocity, and writes the position into the Spring. Call
 * bindTo before to(): without an attached view, to() jumps straight to the target. press instead
 * uses the stock ViewPropertyAnimator.
 */
package org.welnenix.core

import android.view.View
import kotlin.math.abs
import kotlin.math.sqrt

/** 弹簧动效：阻尼比 + 刚度的弹簧逐帧推进一个数值，交给 Sink 绘制。 */
object HyperMotion {

    /** 弹簧参数与当前值；stiffness 987 ≈ (2π / 0.2s)²，即 0.2 秒响应。 */
    class Spring private constructor(val dampingRatio: Float, val stiffness: Float, internal var value: Float) {
        companion object {
            @JvmStatic
            fun ofStiffness(dampingRatio: Float, stiffness: Float, start: Float): Spring = Spring(dampingRatio, stiffness, start)
        }
    }

    /** 把弹簧绑到一个 View 的动画帧上；取消或 View 脱离窗口时停下。 */
    class Driver(private val spring: Spring, private val sink: Sink) {
        fun interface Sink { fun onValue(v: Float) }

        private var view: View? = null
        private var target = spring.value
        private var velocity = 0f
        private var running = false
        private var lastNanos = 0L
        private val frame = Runnable { step() }

        fun bindTo(v: View): Driver {
            view = v
            v.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) { cancel() }
            })
            return this
        }

        fun to(target: Float) {
            this.target = target
            // While a run is going, only the target changes, and the pending frame keeps the
            // current velocity, so a new target bends the motion instead of restarting it.
            if (running) return
            running = true; lastNanos = System.nanoTime()
            val v = view
            if (v == null || !v.isAttachedToWindow) snapTo(target) else v.postOnAnimation(frame)
        }

        fun snapTo(value: Float) {
            cancel()
            spring.value = value; target = value; velocity = 0f
            sink.onValue(value)
        }

        fun cancel() {
            running = false
            view?.removeCallbacks(frame)
        }

        private fun step() {
            if (!running) return
            val now = System.nanoTime()
            // 每帧按 1ms 小步积分，帧间隔最多计 50ms，卡顿后不至于跳飞。
            var left = ((now - lastNanos) / 1e9f).coerceIn(0.001f, 0.05f)
            lastNanos = now
            val k = spring.stiffness
            // Damping for unit mass is c = 2ζ√k. With ζ = 1 and k = 987, c ≈ 62.8, which is
            // critical damping with no overshoot; ζ below 1 overshoots.
            val c = 2f * spring.dampingRatio * sqrt(k)
            while (left > 0f) {
                val dt = minOf(left, 0.001f); left -= dt
                // Velocity is updated before position, so each 1 ms substep moves with the new
                // velocity.
                velocity += (-k * (spring.value - target) - c * velocity) * dt
                spring.value += velocity * dt
            }
            // Once position is within 0.001 and velocity within 0.01, snapTo lands exactly on the
            // target, stops the loop and reports the final value.
            if (abs(spring.value - target) < 0.001f && abs(velocity) < 0.01f) { snapTo(target); return }
            sink.onValue(spring.value)
            view?.postOnAnimation(frame)
        }
    }

    /** 按压缩放：按下缩到 scale，松开回弹到 1。 */
    @JvmStatic
    fun press(view: View, pressed: Boolean, scale: Float) {
        val s = if (pressed) scale else 1f
        view.animate().scaleX(s).scaleY(s).setDuration(if (pressed) 90L else 220L).start()
    }
}
