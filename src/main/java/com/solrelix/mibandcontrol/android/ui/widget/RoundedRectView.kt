/*
 * Paints a white rounded square with 40 px corners at the view's top-left, its side the smaller of
 * the two measure-spec sizes. onMeasure() sizes the shared rect and onDraw() fills it.
 */
package com.solrelix.mibandcontrol.android.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import kotlin.math.min

class RoundedRectView : View {

    private val cornerRadius = 40f
    private var paint: Paint? = null
    private var rect: RectF? = null

    /**
     * Runs after the super constructor and before any secondary constructor body, so rect exists
     * before the first measure.
     */
    init {
        init()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    private fun init() {
        rect = RectF()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size =
                min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
                        .toFloat()

        rect?.set(0f, 0f, size, size)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // A fresh Paint is built on every draw, always with the same white anti-aliased fill.
        paint = Paint()
        paint?.run {
            color = Color.WHITE
            isAntiAlias = true
        }
        canvas?.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }
}
