/*
 * Paints an animated backdrop of layered gradients with small drifting dots. A reversing 9-second
 * animator moves t from 0 to 1 and back, and each update also advances the dots and triggers a
 * redraw. The animator runs only while the view is attached to a window.
 */
package com.example.pkgextractor

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.sin
import kotlin.random.Random

class BgView(ctx: Context) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var t = 0f
    private val n = 18
    /**
     * Dot positions are fractions of the view's width and height, so they scale with the view's
     * size.
     */
    private val px = FloatArray(n) { Random.nextFloat() }
    private val py = FloatArray(n) { Random.nextFloat() }
    /**
     * Radius as a fraction of width, from 0.006 to 0.026.
     */
    private val pr = FloatArray(n) { 0.006f + Random.nextFloat() * 0.02f }
    /**
     * Per-update rise speed; each update subtracts ps*0.01, so a dot rises 0.0002 to 0.0007 of the
     * height per frame.
     */
    private val ps = FloatArray(n) { 0.02f + Random.nextFloat() * 0.05f }
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 9000; repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE; interpolator = LinearInterpolator()
        addUpdateListener {
            t = it.animatedValue as Float
            for (i in 0 until n) {
                py[i] -= ps[i] * 0.01f
                // Dots that leave the top are moved back just below the bottom at a new random x.
                // They always move upward, even while t runs backward.
                if (py[i] < -0.05f) { py[i] = 1.05f; px[i] = Random.nextFloat() }
            }
            invalidate()
        }
    }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The middle colour of the base gradient blends between its two endpoint colours as t
        // changes, and the gradient's end point slides from 0.4w to w.
        val mid = ArgbEvaluator().evaluate(t, 0xFF150A36.toInt(), 0xFF0A1C52.toInt()) as Int
        p.shader = LinearGradient(0f, 0f, w * (0.4f + t * 0.6f), h,
            intArrayOf(0xFF06030F.toInt(), mid, 0xFF150A36.toInt()), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, p)
        // Three radial glows are painted over the whole rect, each fading to fully transparent.
        // Their centres shift with t.
        p.shader = RadialGradient(w * (0.1f + t * 0.3f), h * 0.18f, w * 0.95f,
            intArrayOf(0x667C3AED, 0), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, p)
        p.shader = RadialGradient(w * (0.95f - t * 0.3f), h * 0.62f, w * 0.9f,
            intArrayOf(0x4D0EA5E9, 0), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, p)
        p.shader = RadialGradient(w * (0.2f + t * 0.2f), h * 1.0f, w * 0.8f,
            intArrayOf(0x44DB2777, 0), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, p)
        p.shader = null
        for (i in 0 until n) {
            p.color = when (i % 3) { 0 -> 0xFF4FD1FF.toInt(); 1 -> 0xFF8B5CF6.toInt(); else -> 0xFFF472B6.toInt() }
            // The alpha is set after the colour because setting the colour also replaces the
            // alpha.
            p.alpha = 38
            // Each dot wobbles up to 12 px sideways; t*6.28 gives about one sine cycle per sweep
            // of t, and adding i keeps the dots out of phase.
            val x = px[i] * w + sin((t * 6.28f + i).toDouble()).toFloat() * 12f
            val y = py[i] * h
            c.drawCircle(x, y, pr[i] * w, p)
        }
    }
}
