/*
 * Draws a horizontal progress bar as a rounded track with a gradient fill whose width animates
 * toward each new target. The gradient switches to a second pair of colours when a warning is
 * flagged.
 */
package com.example.pkgextractor

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.view.animation.DecelerateInterpolator

class BarView(ctx: Context) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var frac = 0f; private var warn = false
    private var anim: ValueAnimator? = null
    /**
     * Each animation starts from the current fraction, so a new target given mid-animation
     * continues from where the bar is instead of jumping. The target is clamped to the range 0 to
     * 1.
     */
    fun set(target: Float, warning: Boolean) {
        warn = warning; anim?.cancel()
        anim = ValueAnimator.ofFloat(frac, target.coerceIn(0f, 1f)).apply {
            duration = 600; interpolator = DecelerateInterpolator()
            addUpdateListener { frac = it.animatedValue as Float; invalidate() }
            start()
        }
    }
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val r = h / 2f
        p.shader = null; p.color = 0x33A78BFA
        c.drawRoundRect(0f, 0f, w, h, r, r, p)
        // A nonzero fill is at least h wide so the rounded ends stay a full pill, e.g. w=300,
        // h=12, frac=0.01 gives 3, raised to 12.
        val fw = (w * frac).coerceAtLeast(if (frac > 0f) h else 0f)
        if (fw > 0f) {
            // The gradient spans the full width w, so a short fill shows only the start of the
            // gradient.
            p.shader = LinearGradient(0f, 0f, w, 0f, if (warn) intArrayOf(0xFFFBBF24.toInt(), 0xFFF87171.toInt()) else intArrayOf(0xFF4FD1FF.toInt(), 0xFF8B5CF6.toInt()), null, Shader.TileMode.CLAMP)
            c.drawRoundRect(0f, 0f, fw, h, r, r, p)
        }
    }
}
