/*
 * Draws a ring track with a rounded arc over it, showing a step count against a step goal, both
 * scaled to kilocalories. setValues converts both numbers, cancels any running ArcAnimator and
 * starts a new one. That animator eases animatedSweep from its current value to the target over
 * one second, invalidating on each frame. onMeasure squares the view and sizes arcBounds, which
 * onDraw uses for both the track and the arc.
 */
package com.solrelix.mibandcontrol.android.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import com.solrelix.mibandcontrol.android.R

class CaloriesIndicatorView : View {

    private var progressPaint: Paint? = null
    private var trackPaint: Paint? = null
    private var arcBounds: RectF? = null
    private var arcAnimator: ArcAnimator? = null

    // Converts steps to kilocalories
    private val scaleFactor = 0.042f

    /**
     * -90 degrees puts the arc's start at the top of the ring, since canvas angles start at three
     * o'clock and grow clockwise.
     */
    private val startAngle = -90f
    private var maxSweep = 0f
    /**
     * targetSweep and maxSweep hold kilocalories, not angles; onDraw turns their ratio into
     * degrees.
     */
    private var targetSweep = 0f

    private var animatedSweep = 0f
    private var strokeWidth = 20f

    constructor(context: Context?) : super(context) {
        initPaints()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initPaints()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initPaints()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initPaints()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The smaller of the two default sizes is used for both sides, so the view is always
        // square.
        val min = Math.min(View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
        setMeasuredDimension(min, min)

        // Insetting by half the stroke keeps the whole stroke inside the view: at 200 pixels with
        // a 20 pixel stroke, the bounds run from 10 to 190.
        arcBounds?.set((0 + strokeWidth / 2), (0 + strokeWidth / 2), (min - strokeWidth / 2), (min - strokeWidth / 2))
    }

    protected override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.drawOval(arcBounds, trackPaint)

        // Only the ratio matters, so the scale factor cancels: value 5000 against max 10000 gives
        // 210 over 420, a 180 degree arc.
        val sweepAngle = 360f * (animatedSweep / maxSweep)
        canvas?.drawArc(arcBounds, startAngle, sweepAngle, false, progressPaint)
    }

    private fun initPaints() {
        arcBounds = RectF()
        strokeWidth = resources.getDimension(R.dimen.circle_view_stroke_width)

        trackPaint = Paint()
        trackPaint?.color = context.resources.getColor(R.color.indicator_view_background)
        trackPaint?.isAntiAlias = true
        trackPaint?.strokeWidth = strokeWidth
        trackPaint?.style = Paint.Style.STROKE

        progressPaint = Paint()
        progressPaint?.color = context.resources.getColor(R.color.calories_indicator_color)
        progressPaint?.isAntiAlias = true
        progressPaint?.strokeWidth = strokeWidth
        progressPaint?.style = Paint.Style.STROKE
        progressPaint?.strokeCap = Paint.Cap.ROUND
    }

    fun setValues(value: Int, max: Int) {
        // This is the animation target. kilocalories reads it too, so it reports the final value
        // even while the arc is still moving.
        targetSweep = value * scaleFactor
        maxSweep = max * scaleFactor

        if (arcAnimator != null && arcAnimator!!.isAnimationRunning) {
            arcAnimator!!.stopAnimation()
        }

        arcAnimator = ArcAnimator()
        arcAnimator!!.startAnimation()
    }

    /**
     * Formats the target with two decimals in the default locale; for example, 5000 steps give 210
     * kilocalories.
     */
    val kilocalories: String
        get() = String.format("%.2f", targetSweep)

    private inner class ArcAnimator {
        private var animator: ValueAnimator? = null
        private val updateListener = ValueAnimator.AnimatorUpdateListener { valueAnimator ->
            animatedSweep = valueAnimator.animatedValue as Float
            invalidate()
        }

        fun startAnimation() {
            animator = ValueAnimator.ofFloat(animatedSweep, targetSweep)
            animator?.addUpdateListener(updateListener)
            animator?.duration = 1000
            animator?.interpolator = AccelerateDecelerateInterpolator()
            animator?.start()
        }

        fun stopAnimation() {
            if (animator != null) {
                animator?.cancel()
                animator = null
            }
        }

        val isAnimationRunning: Boolean
            get() = animator?.isRunning ?: false
    }
}
