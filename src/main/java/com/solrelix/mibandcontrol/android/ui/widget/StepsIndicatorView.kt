/*
 * Shows step progress as a ring: a full background circle plus a round-capped foreground arc that
 * starts at the top and grows clockwise. setValues() records the target and maximum, cancels any
 * running animation and starts a ProgressAnimator. That animator moves animatedSteps from its
 * current value to the target over one second and invalidates on every frame. onMeasure() keeps
 * the view square and fits arcRect inside it, and onDraw() turns animatedSteps/maxSteps into the
 * arc's sweep.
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

import kotlin.math.min

class StepsIndicatorView : View {

    /**
     * Value the animation ends at; maxSteps is the count that fills the whole ring.
     */
    private var targetSteps: Int = 0
    private var maxSteps: Int = 0

    /**
     * Value drawn right now, written only by the animator's update listener.
     */
    private var animatedSteps: Int = 0
    private var foregroundPaint: Paint? = null
    private var backgroundPaint: Paint? = null

    private var arcRect: RectF? = null
    private var animator: ProgressAnimator? = null

    /**
     * -90 degrees is twelve o'clock, since Android measures arc angles clockwise from three
     * o'clock.
     */
    private val startAngle = -90f
    private var strokeWidth = 20f

    init {
        init()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    fun setValues(targetSteps: Int, maxSteps: Int) {
        this.targetSteps = targetSteps
        this.maxSteps = maxSteps

        // Cancelling first keeps two animators from both writing animatedSteps; the new one starts
        // from wherever the old one stopped.
        if (animator?.isAnimationRunning() == true) {
            animator?.stopAnimation()
        }

        animator = ProgressAnimator()
        animator?.startAnimation()
    }

    private fun init() {
        arcRect = RectF()
        strokeWidth = resources.getDimension(R.dimen.circle_view_stroke_width)

        backgroundPaint = Paint()
        backgroundPaint?.run {
            color = context.resources.getColor(R.color.indicator_view_background)
            isAntiAlias = true
            strokeWidth = this@StepsIndicatorView.strokeWidth
            style = Paint.Style.STROKE
        }

        foregroundPaint = Paint()
        foregroundPaint?.run {
            color = context.resources.getColor(R.color.steps_indicator_view_foreground)
            isAntiAlias = true
            strokeWidth = this@StepsIndicatorView.strokeWidth
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val minimumHeight = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val minimumWidth = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val minimumView = min(minimumWidth, minimumHeight)

        // The view becomes a square of the smaller side, so the ring stays circular.
        setMeasuredDimension(minimumView, minimumView)

        // Half the stroke is inset on each side so the stroke stays inside the bounds: a 200 px
        // view with a 20 px stroke gives a rect from 10 to 190.
        arcRect?.set(
                0 + strokeWidth / 2,
                0 + strokeWidth / 2,
                minimumView - strokeWidth / 2,
                minimumView - strokeWidth / 2
        )
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawOval(arcRect, backgroundPaint)

        // 7500 of 10000 steps gives 270 degrees. A sweep of 360 or more draws the full circle, and
        // a maxSteps of 0 makes the ratio Infinity or NaN instead of a fraction.
        val sweepAngle = 360f * (animatedSteps.toFloat() / maxSteps.toFloat())
        canvas?.drawArc(arcRect, startAngle, sweepAngle, false, foregroundPaint)
    }

    private inner class ProgressAnimator {
        private var valueAnimator: ValueAnimator? = null

        private val updateListener = object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                animatedSteps = animator.animatedValue as Int
                invalidate()
            }
        }

        fun startAnimation() {
            // Starting from animatedSteps rather than 0 lets repeated updates continue from the
            // arc already shown.
            valueAnimator = ValueAnimator.ofInt(animatedSteps, targetSteps)
            valueAnimator?.addUpdateListener(updateListener)
            valueAnimator?.duration = 1000
            valueAnimator?.interpolator = AccelerateDecelerateInterpolator()
            valueAnimator?.start()
        }

        fun stopAnimation() {
            // Cancelling leaves animatedSteps at its last frame value.
            valueAnimator?.cancel()
            valueAnimator = null
        }

        fun isAnimationRunning() = valueAnimator?.isRunning ?: false
    }
}
