/*
 * Shows elapsed time against a total as a ring: the background circle is drawn in full, and a
 * round-capped arc starts at twelve o'clock and sweeps clockwise in proportion to
 * currentValue/totalSeconds. setValues() halves both inputs through scale, cancels any running
 * animation and starts an ElapsedTimeAnimator. That animator moves currentValue toward
 * elapsedSeconds over one second and redraws on each frame. getElapsedTime() formats the stored,
 * already halved elapsed value as hours and minutes. onMeasure() keeps the view square and insets
 * arcRect by half the stroke.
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

import java.util.Calendar
import java.util.TimeZone

import kotlin.math.min

class TimeIndicatorView : View {

    /**
     * Both of these hold half the seconds passed to setValues(); currentValue is the animated
     * value drawn now.
     */
    private var elapsedSeconds = 0f
    private var totalSeconds = 0f
    private var currentValue = 0f

    private var foregroundPaint: Paint? = null
    private var backgroundPaint: Paint? = null

    private var arcRect: RectF? = null
    private var animator: ElapsedTimeAnimator? = null

    private val scale = 0.5f
    private val startAngle = -90f
    private var strokeWidth = 20f

    init {
        init()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val minimumHeight = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val minimumWidth = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val minimumView = min(minimumWidth, minimumHeight)

        setMeasuredDimension(minimumView, minimumView)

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

        // Halving both values leaves the ratio unchanged: elapsed 3600 of total 7200 becomes
        // 1800/3600, a 180-degree sweep. A total of 0 makes the ratio non-finite.
        val sweepAngle = 360f * (currentValue / totalSeconds)
        canvas?.drawArc(arcRect, startAngle, sweepAngle, false, foregroundPaint)
    }

    private fun init() {
        arcRect = RectF()
        strokeWidth = resources.getDimension(R.dimen.circle_view_stroke_width)

        backgroundPaint = Paint()
        backgroundPaint?.run {
            color = context.resources.getColor(R.color.indicator_view_background)
            isAntiAlias = true
            strokeWidth = this@TimeIndicatorView.strokeWidth
            style = Paint.Style.STROKE
        }

        foregroundPaint = Paint()
        foregroundPaint?.run {
            color = context.resources.getColor(R.color.remaining_time_indicator_color)
            isAntiAlias = true
            strokeWidth = this@TimeIndicatorView.strokeWidth
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
    }

    fun setValues(elapsed: Int, total: Int) {
        elapsedSeconds = elapsed * scale
        totalSeconds = total * scale

        if (animator?.isAnimationRunning() == true) {
            animator?.stopAnimation()
        }

        animator = ElapsedTimeAnimator()
        animator?.startAnimation()
    }

    /**
     * Uses the halved value, so setValues(7200, ...) stores 3600 seconds, which formats as 1 hour
     * and 0 minutes.
     */
    fun getElapsedTime(): String = formatElapsedTime(elapsedSeconds.toLong() * 1000)

    private fun formatElapsedTime(timeMillis: Long): String {
        val calendar = Calendar.getInstance()
        // With the zone fixed at GMT, the millisecond count reads as a time after midnight:
        // 5400000 ms gives hour 1 and minute 30. Seconds are dropped, and HOUR_OF_DAY wraps at 24,
        // so whole days are lost.
        calendar.timeZone = TimeZone.getTimeZone("GMT+00:00")
        calendar.timeInMillis = timeMillis

        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        // Under an hour only the minute string is returned; otherwise the hour and minute strings
        // are joined with a space.
        return if (hour == 0) {
            context.getString(R.string.text_minute, minute)
        } else {
            context.getString(R.string.text_hour, hour) + ' ' + context.getString(
                    R.string.text_minute,
                    minute
            )
        }
    }

    private inner class ElapsedTimeAnimator {
        private var valueAnimator: ValueAnimator? = null

        private val updateListener = object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                // The float animator supplies Float values; after setValues() this is the only
                // writer of currentValue.
                currentValue = animator.animatedValue as Float
                invalidate()
            }
        }

        fun startAnimation() {
            // Starting at currentValue lets a new call continue the arc from where it is currently
            // shown.
            valueAnimator = ValueAnimator.ofFloat(currentValue, elapsedSeconds)
            valueAnimator?.addUpdateListener(updateListener)
            valueAnimator?.duration = 1000
            valueAnimator?.interpolator = AccelerateDecelerateInterpolator()
            valueAnimator?.start()
        }

        fun stopAnimation() {
            valueAnimator?.cancel()
            valueAnimator = null
        }

        fun isAnimationRunning() = valueAnimator?.isRunning ?: false
    }
}
