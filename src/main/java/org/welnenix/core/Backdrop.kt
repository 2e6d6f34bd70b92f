/*
 * Builds, once per process, a background bitmap cropped to fill the requested size, plus a
 * one-sixth-size blurred copy, both kept in companion-object fields. Until prepare succeeds,
 * source and blurred return null and scale returns 1. The image comes from ModuleResources or,
 * failing that, the host package's own drawable of the same name. Blurring shrinks the image
 * first, then runs a separable box blur in place on the small bitmap.
 */
package org.welnenix.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * 共用的背景图：读 glass_bg 原图，按给定尺寸居中裁切填充成背景源（source），
 * 再生成一张缩小并模糊的版本（blurred）。
 */
class Backdrop private constructor() {
    companion object {
        private var sourceBitmap: Bitmap? = null
        private var blurredBitmap: Bitmap? = null
        /**
         * Ratio of full width to blurred width, such as 1080 / 180 = 6.0; it stays 1 until a blur
         * succeeds.
         */
        private var blurScale = 1f

        /** 尚未生成过时，按给定尺寸生成一次背景图；已有则不重复生成。 */
        @JvmStatic
        fun prepare(context: Context, width: Int, height: Int) {
            // Non-positive sizes return without building, so a caller can call again once real
            // dimensions are known.
            if (blurredBitmap != null || width <= 0 || height <= 0) return
            // The check outside the lock looks at the blurred bitmap, so a caller arriving while
            // another still blurs waits on the lock; the check inside builds the bitmaps only once.
            synchronized(Backdrop::class.java) {
                prepareLocked(context, width, height)
            }
        }

        private fun prepareLocked(ctx: Context, w: Int, h: Int) {
            // Returns when the cropped source already exists. The source is stored before blurring
            // begins.
            if (sourceBitmap != null || w <= 0 || h <= 0) return
            try {
                var dr: Drawable? = ModuleResources.drawable(ctx, "glass_bg")
                // Falls back to the app's own resources when the module lookup gives null or a
                // non-bitmap drawable; getIdentifier returns 0 when no such drawable exists.
                if (dr !is BitmapDrawable) {
                    val id = ctx.resources.getIdentifier("glass_bg", "drawable", ctx.packageName)
                    if (id != 0) dr = ctx.resources.getDrawable(id, null)
                }
                if (dr !is BitmapDrawable) return
                val raw = dr.getBitmap() ?: return
                val src = cropToFill(raw, w, h)
                sourceBitmap = src
                // 先缩到 1/6，再做两轮盒式模糊，得到模糊版背景。
                val sw = Math.max(1, w / 6)
                val sh = Math.max(1, h / 6)
                val blurred = Bitmap.createScaledBitmap(src, sw, sh, true)
                boxBlur(blurred, 3)
                blurredBitmap = blurred
                // For example, w=1080 gives sw=180 and scale 6.0, while w=5 clamps sw to 1 and
                // gives scale 5.0.
                blurScale = w.toFloat() / sw
            } catch (ignored: Throwable) {
                // 失败时不生成背景图
            }
        }

        /** 背景源图片（居中裁切填充的原图），没有则 null。 */
        @JvmStatic fun source(): Bitmap? = sourceBitmap

        /** 模糊背景图，没有则 null。 */
        @JvmStatic fun blurred(): Bitmap? = blurredBitmap

        /** 模糊图相对原尺寸的放大倍数，用于取样窗口按比例换算。 */
        @JvmStatic fun scale(): Float = blurScale

        /** 等比缩放原图直到能完整覆盖目标区域，再居中裁切出 w×h，不变形。 */
        private fun cropToFill(raw: Bitmap, w: Int, h: Int): Bitmap {
            // The larger ratio makes both sides cover the target. A 1000×1000 image for 1080×1920
            // uses f=1.92 and scales to 1920×1920, then crops at x=420, y=0 to 1080×1920.
            val f = Math.max(w.toFloat() / raw.getWidth(), h.toFloat() / raw.getHeight())
            val sw = Math.round(raw.getWidth() * f)
            val sh = Math.round(raw.getHeight() * f)
            val scaled = Bitmap.createScaledBitmap(raw, sw, sh, true)
            val x = Math.max(0, (sw - w) / 2)
            val y = Math.max(0, (sh - h) / 2)
            // min keeps the crop inside the scaled bitmap if rounding leaves a side smaller than
            // the target.
            return Bitmap.createBitmap(scaled, x, y, Math.min(w, sw), Math.min(h, sh))
        }

        /**
         * 原地盒式模糊（两轮水平+垂直滑动窗口求平均）。
         */
        private fun boxBlur(bm: Bitmap, r: Int) {
            val w = bm.width
            val h = bm.height
            val pix = IntArray(w * h)
            bm.getPixels(pix, 0, w, 0, 0, w, h)
            val tmp = IntArray(pix.size)
            // Each pass blurs rows from pix into tmp, then columns from tmp back into pix, so pix
            // holds the result after every pass.
            for (pass in 0 until 2) {
                blurHorizontal(pix, tmp, w, h, r)
                blurVertical(tmp, pix, w, h, r)
            }
            bm.setPixels(pix, 0, w, 0, 0, w, h)
        }

        private fun blurHorizontal(input: IntArray, out: IntArray, w: Int, h: Int, r: Int) {
            // Sliding window: the first window's sums are built once, then each step adds the
            // pixel at x+r+1 and drops the one at x-r. Each row therefore costs O(w) whatever r
            // is. Clamped indexes repeat the border pixel; with r=3 at x=0, pixel 0 is counted
            // four times.
            val div = r * 2 + 1
            for (y in 0 until h) {
                var a: Long = 0
                var rr: Long = 0
                var g: Long = 0
                var b: Long = 0
                val rowOff = y * w
                for (i in -r..r) {
                    val p = input[rowOff + clamp(i, w)]
                    a += (p ushr 24) and 0xff
                    rr += (p shr 16) and 0xff
                    g += (p shr 8) and 0xff
                    b += p and 0xff
                }
                for (x in 0 until w) {
                    // Each channel, alpha included, is the integer average over div = 2r+1 pixels,
                    // so r=3 divides by 7.
                    out[rowOff + x] = ((a / div).toInt() shl 24) or
                            (((rr / div).toInt()) shl 16) or (((g / div).toInt()) shl 8) or
                            ((b / div).toInt())
                    val inIdx = clamp(x + r + 1, w)
                    val outIdx = clamp(x - r, w)
                    val pIn = input[rowOff + inIdx]
                    val pOut = input[rowOff + outIdx]
                    a += ((pIn ushr 24) and 0xff) - ((pOut ushr 24) and 0xff)
                    rr += ((pIn shr 16) and 0xff) - ((pOut shr 16) and 0xff)
                    g += ((pIn shr 8) and 0xff) - ((pOut shr 8) and 0xff)
                    b += (pIn and 0xff) - (pOut and 0xff)
                }
            }
        }

        /**
         * The same sliding sum as blurHorizontal, walking each column with stride w.
         */
        private fun blurVertical(input: IntArray, out: IntArray, w: Int, h: Int, r: Int) {
            val div = r * 2 + 1
            for (x in 0 until w) {
                var a: Long = 0
                var rr: Long = 0
                var g: Long = 0
                var b: Long = 0
                for (i in -r..r) {
                    val p = input[clamp(i, h) * w + x]
                    a += (p ushr 24) and 0xff
                    rr += (p shr 16) and 0xff
                    g += (p shr 8) and 0xff
                    b += p and 0xff
                }
                for (y in 0 until h) {
                    out[y * w + x] = ((a / div).toInt() shl 24) or
                            (((rr / div).toInt()) shl 16) or (((g / div).toInt()) shl 8) or
                            ((b / div).toInt())
                    val inIdx = clamp(y + r + 1, h) * w + x
                    val outIdx = clamp(y - r, h) * w + x
                    val pIn = input[inIdx]
                    val pOut = input[outIdx]
                    a += ((pIn ushr 24) and 0xff) - ((pOut ushr 24) and 0xff)
                    rr += ((pIn shr 16) and 0xff) - ((pOut shr 16) and 0xff)
                    g += ((pIn shr 8) and 0xff) - ((pOut shr 8) and 0xff)
                    b += (pIn and 0xff) - (pOut and 0xff)
                }
            }
        }

        /**
         * Maps an out-of-range index to the nearest edge, 0 or max-1.
         */
        private fun clamp(v: Int, max: Int): Int {
            return when {
                v < 0 -> 0
                v >= max -> max - 1
                else -> v
            }
        }
    }
}
