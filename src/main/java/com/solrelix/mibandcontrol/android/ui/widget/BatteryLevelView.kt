/*
 * Draws a bar filled from the bottom up to a battery percentage and animates changes to it.
 * setBatteryLevelPercentage stores the target and starts a one-second LevelAnimator from the level
 * currently shown. Each animator update writes currentLevel and invalidates, so onDraw repaints
 * the filled height.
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

class BatteryLevelView : View {
    private var levelPaint: Paint? = null
    private var levelAnimator: LevelAnimator? = null

    /**
     * currentLevel is what onDraw paints and what the animator changes; targetLevel is where the
     * running animation ends.
     */
    private var currentLevel: Int = 0
    private var targetLevel: Int = 0

    constructor(context: Context) : super(context) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initPaint()
    }

    private fun initPaint() {
        levelPaint = Paint()
        levelPaint?.color = context.resources.getColor(R.color.battery_level_color)
        levelPaint?.style = Paint.Style.FILL
    }

    fun setBatteryLevelPercentage(level: Int) {
        targetLevel = level

        // A running animation is cancelled first so two animators never write currentLevel at
        // once. The new one starts from wherever the old one stopped.
        if (levelAnimator != null && levelAnimator!!.isAnimationRunning) {
            levelAnimator!!.stopAnimation()
        }

        levelAnimator = LevelAnimator()
        levelAnimator!!.startAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The level is read as a percentage: at 40 in a view 200 pixels tall, the rectangle runs
        // from y 120 to 200, the lower 40 percent.
        val percentage = currentLevel / 100f
        val scaleHeight = measuredHeight * percentage

        val levelRect = RectF(0f, measuredHeight - scaleHeight, measuredWidth.toFloat(), measuredHeight.toFloat())
        canvas.drawRect(levelRect, levelPaint)
    }

    private inner class LevelAnimator {
        private var animator: ValueAnimator? = null
        private val updateListener = ValueAnimator.AnimatorUpdateListener { valueAnimator ->
            currentLevel = valueAnimator.animatedValue as Int
            invalidate()
        }

        val isAnimationRunning: Boolean
            get() = animator?.isRunning ?: false

        fun startAnimation() {
            // Animates an int from the shown level to the target over 1000 ms, easing in and out.
            animator = ValueAnimator.ofInt(currentLevel, targetLevel)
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
    }
}
