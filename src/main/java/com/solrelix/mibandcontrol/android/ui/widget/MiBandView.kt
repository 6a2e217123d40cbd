/*
 * Draws a rounded outline with three dots across the middle, at a quarter, half and three quarters
 * of the width. setColor changes only the dots' fill and redraws. The outline and the ring around
 * each dot use the list_item_bg_pressed color. onMeasure stores the inset bounds that onDraw
 * strokes.
 */
package com.solrelix.mibandcontrol.android.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.solrelix.mibandcontrol.android.R

class MiBandView: View {
    constructor(context: Context) : super(context){ initPaint() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){ initPaint() }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle){ initPaint() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){ initPaint() }

    /**
     * Outline rectangle, inset by inset on every side.
     */
    private var bounds: RectF? = null

    private var dotPaint: Paint? = null
    private var borderPaint: Paint? = null

    private var dotColor = Color.BLACK

    /**
     * Stroke width shared by the outline and the dot rings.
     */
    private var borderWidth = 3f
    private var dotRadius = 12f
    private var inset = 15f

    fun setColor(color: Int){
        this.dotColor = color
        invalidate()
    }

    private fun initPaint(){
        bounds = RectF()
        borderPaint = Paint()

        borderPaint?.color = context.resources.getColor(R.color.list_item_bg_pressed)
        borderPaint?.isAntiAlias = true
        borderPaint?.strokeWidth = borderWidth
        borderPaint?.style = Paint.Style.STROKE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = View.MeasureSpec.getSize(widthMeasureSpec).toFloat()
        val h = View.MeasureSpec.getSize(heightMeasureSpec).toFloat()

        // Comes from the spec sizes: a 300 × 100 spec gives 15,15 to 285,85.
        bounds?.set(inset, inset, w-inset, h-inset)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Corner radius is half the view width in both directions.
        canvas?.drawRoundRect(bounds, width/2f, width/2f, borderPaint)

        val centerX = width/2f
        val centerY = height/2f

        // A fresh Paint on each draw; the first three circles are filled with dotColor, then the
        // same paint switches to stroke for the rings, so the two groups must stay in this order.
        dotPaint = Paint()

        dotPaint?.color = dotColor
        dotPaint?.isAntiAlias = true
        canvas?.drawCircle(centerX, centerY, dotRadius, dotPaint)

        canvas?.drawCircle(centerX/2, centerY, dotRadius, dotPaint)

        canvas?.drawCircle(width * .75f, centerY, dotRadius, dotPaint)

        dotPaint?.color = context.resources.getColor(R.color.list_item_bg_pressed)
        dotPaint?.style = Paint.Style.STROKE
        dotPaint?.strokeWidth = borderWidth

        canvas?.drawCircle(centerX, centerY, dotRadius, dotPaint)

        canvas?.drawCircle(centerX/2, centerY, dotRadius, dotPaint)

        canvas?.drawCircle(width * .75f, centerY, dotRadius, dotPaint)
    }
}
