/*
 * Paints a filled circle in a settable color, with a 3 pixel outline in the list_item_bg_pressed
 * color.
 */
package com.solrelix.mibandcontrol.android.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.solrelix.mibandcontrol.android.R

class CircleView : View {

    private var fillColor = Color.BLACK

    constructor(context: Context?) : super(context) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}

    /**
     * Stores the color and invalidates so the next onDraw uses it; the default is black.
     */
    fun setColor(color: Int) {
        fillColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = fillColor
        paint.isAntiAlias = true

        // Half the shorter side is both the center coordinate and the radius, so the circle fits
        // the top-left square of the view: for 100 by 60, it is centered at 30,30 with radius 30.
        val centerPosition = Math.min(width, height) / 2f
        canvas?.drawCircle(centerPosition, centerPosition, centerPosition, paint)

        paint.color = context.resources.getColor(R.color.list_item_bg_pressed)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f

        canvas?.drawCircle(centerPosition, centerPosition, centerPosition, paint)
    }

}
