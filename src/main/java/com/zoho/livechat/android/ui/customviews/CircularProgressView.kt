/*
 * Draws a progress ring. In determinate mode, onDraw sweeps an arc clockwise from the top in
 * proportion to progress. setIndeterminate(true) starts an endless one-second rotation that moves
 * a quarter arc around the ring. Only k() cancels that animator; setIndeterminate(false) switches
 * the drawing back but leaves the animator running.
 */
package com.zoho.livechat.android.ui.customviews

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.annotation.ColorInt
import prefs.PrefsUtil

/** A ring that fills with the progress, or spins while the progress is unknown. */
class CircularProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * The stroke is 2 dp wide; onDraw insets the ring by half of this.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = PrefsUtil.dpToPx(2).toFloat() }
    private var indeterminate = false
    private var spin: ValueAnimator? = null
    private var angle = 0f

    var progress = 0
        set(value) {
            // Clamped to 0..100, so 150 shows as 100 and -5 as 0.
            field = value.coerceIn(0, 100)
            invalidate()
        }

    fun setColor(@ColorInt color: Int) {
        paint.color = color
        invalidate()
    }

    fun setIndeterminate(indeterminate: Boolean) {
        this.indeterminate = indeterminate
        // Only one animator exists at a time; calling again while it spins reuses it.
        if (indeterminate && spin == null) {
            spin = ValueAnimator.ofFloat(0f, 360f).apply {
                duration = 1000
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { angle = it.animatedValue as Float; invalidate() }
                start()
            }
        }
        invalidate()
    }

    /** Whether the ring spins. */
    fun h(): Boolean = indeterminate

    /** Stops the spin. */
    fun k() {
        spin?.cancel()
        spin = null
    }

    override fun onDraw(canvas: Canvas) {
        // Insetting by half the stroke keeps the ring's outer edge inside the view bounds.
        val inset = paint.strokeWidth / 2
        val oval = RectF(inset, inset, width - inset, height - inset)
        // For example, progress 25 sweeps 90 degrees from -90 (12 o'clock) to 3 o'clock; while
        // spinning, a 90 degree arc starts at angle minus 90.
        if (indeterminate) canvas.drawArc(oval, angle - 90, 90f, false, paint) else canvas.drawArc(oval, -90f, progress * 3.6f, false, paint)
    }
}
