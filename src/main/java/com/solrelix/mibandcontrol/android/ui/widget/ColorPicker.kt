/*
 * Renders an HSV color picker with three parts: a hue and saturation disc in the middle, a right
 * half-ring slider for value, and a left half-ring swatch filled with the current color.
 * onSizeChanged works out every radius from the view width, builds the disc bitmap and the ring
 * paths, and must run before onDraw, which reads them. Touch handling writes into hsvColor and
 * invalidates. onDraw turns that same array back into pointer positions, so the angle rules in the
 * two methods mirror each other. setColor, getColor and the saved instance state all read or write
 * hsvColor.
 */
package com.solrelix.mibandcontrol.android.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class ColorPicker : View {
    constructor(context: Context) : super(context){ init() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){ init() }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle){ init() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){ init() }

    private lateinit var colorViewPaint: Paint
    private lateinit var valuesSliderPaint: Paint
    private lateinit var valuePointerPaint: Paint
    private lateinit var colorPointerPaint: Paint
    private lateinit var colorWheelPaint: Paint
    private lateinit var valuePointerArrowPaint: Paint

    private lateinit var outerWheelRect: RectF
    private lateinit var innerWheelRect: RectF
    private lateinit var colorPointerCoords: RectF

    /**
     * Radius in pixels of the hue disc; it is also the saturation scale, since a touch this far
     * from the center gives saturation 1.
     */
    private var wheelRadius = 0

    private lateinit var colorViewPath: Path
    private lateinit var valueSliderPath: Path
    private lateinit var arrowPointerPath: Path

    /**
     * Rotation applied to the value slider's sweep gradient; stays null until the first size
     * change.
     */
    private var wheelMatrix: Matrix? = null
    private var wheelBitmap: Bitmap? = null

    /**
     * Percentages of the view width, turned into pixels in onSizeChanged by integer division.
     */
    private val paddingPercent = 2
    private val ringWidthPercent = 5
    private val ringGapPercent = 10
    private val arrowLengthPercent = 4

    private var ringGap = 0
    private var ringWidth = 0
    private var padding = 0
    private var arrowLength = 0
    private var sliderOuterRadius = 0
    private var sliderInnerRadius = 0

    private val pointerStrokeWidth = 2f

    /**
     * Current color as hue 0..360, saturation 0..1 and value 0..1, starting as white; touch
     * handling and setColor change this array in place.
     */
    private var hsvColor = floatArrayOf(0f,0f,1f)

    /**
     * Creates the paints, paths and rects once; shaders and geometry come later because they
     * depend on the size.
     */
    private fun init(){
        colorPointerPaint = Paint()
        colorPointerPaint.style = Paint.Style.STROKE
        colorPointerPaint.strokeWidth = pointerStrokeWidth
        colorPointerPaint.setARGB(128, 0,0,0)

        valuePointerPaint = Paint()
        valuePointerPaint.style = Paint.Style.STROKE
        valuePointerPaint.strokeWidth = pointerStrokeWidth

        valuePointerArrowPaint = Paint()

        colorWheelPaint = Paint()
        colorWheelPaint.isAntiAlias = true
        colorWheelPaint.isDither = true


        valuesSliderPaint= Paint()
        valuesSliderPaint.isAntiAlias = true
        valuesSliderPaint.isDither = true


        colorViewPaint = Paint()
        colorViewPaint.isAntiAlias = true

        colorViewPath = Path()
        valueSliderPath  = Path()
        arrowPointerPath = Path()

        outerWheelRect = RectF()
        innerWheelRect = RectF()

        colorPointerCoords = RectF()
    }

    override fun onMeasure(width: Int, height: Int) {
        // Takes the smaller offered size whatever the spec mode, so the view is square and the
        // width-based sizes also fit the height.
        val measuredSize = min(View.MeasureSpec.getSize(width), View.MeasureSpec.getSize(height))
        setMeasuredDimension(measuredSize, measuredSize)
    }

    override fun onDraw(canvas: Canvas?) {
        val cx = (width / 2).toFloat()
        val cy = (height / 2).toFloat()

        // The bitmap is 2 * wheelRadius square, so offsetting by wheelRadius centers it.
        canvas?.drawBitmap(wheelBitmap, cx - wheelRadius, cy - wheelRadius, null)

        colorViewPaint.color = Color.HSVToColor(hsvColor)
        canvas?.drawPath(colorViewPath, colorViewPaint)

        // Black, then the current hue and saturation at full brightness, then white, spaced evenly
        // around the sweep; with the 270° matrix the right half-ring runs from black at the top to
        // the bright color at the bottom, and the white end falls on the undrawn left half.
        val colors = intArrayOf(Color.BLACK, Color.HSVToColor(
                floatArrayOf(hsvColor[0], hsvColor[1], 1f)),
                Color.WHITE)

        // Built on each draw because its middle stop follows the current hue and saturation.
        val sweepGradient = SweepGradient(cx, cy, colors, null)
        sweepGradient.setLocalMatrix(wheelMatrix)

        valuesSliderPaint.shader = sweepGradient
        canvas?.drawPath(valueSliderPath, valuesSliderPaint)

        val hueRad = Math.toRadians(hsvColor[0].toDouble())
        // Reverses the touch mapping: hue is the touch angle plus 180°, so negating cos and sin of
        // the hue gives back the touch direction, scaled by saturation; hue 270 with saturation 1
        // puts the pointer straight below the center at wheelRadius.
        val colorPointerX = (-cos(hueRad) * hsvColor[1] * wheelRadius + cx).toInt()
        val colorPointerY = (-sin(hueRad) * hsvColor[1] * wheelRadius + cy).toInt()

        // Used as the oval's full width, so subtracting half of it centers the oval on the point;
        // a wheelRadius of 145 gives about 10.9 px.
        val pointerRadius = .075f * wheelRadius
        val pointerDrawX = (colorPointerX - pointerRadius / 2).toInt()
        val pointerDrawY = (colorPointerY - pointerRadius / 2).toInt()

        colorPointerCoords.set(pointerDrawX.toFloat(), pointerDrawY.toFloat(), pointerDrawX + pointerRadius, pointerDrawY + pointerRadius)
        canvas?.drawOval(colorPointerCoords, colorPointerPaint)

        // Gray at inverse brightness: a white line at value 0 over the black end, and a black line
        // at value 1.
        val valueTint = floatArrayOf(0f,0f, 1f - hsvColor[2])
        valuePointerPaint.color  = Color.HSVToColor(valueTint)

        // Same angle rule as the touch handler, run backwards: value 0 gives -π/2 (top), 0.5 gives
        // 0 (right) and 1 gives π/2 (bottom).
        val valueRad = (hsvColor[2] - 0.5f) * Math.PI
        val currentX = cos(valueRad).toFloat()
        val currentY = sin(valueRad).toFloat()

        canvas?.drawLine(
                cx + currentX * sliderInnerRadius,
                cy + currentY * sliderInnerRadius,
                cx + currentX * sliderOuterRadius,
                cy + currentY * sliderOuterRadius,
                valuePointerPaint)

        // arrowLength is 0 for widths under 25 px because of integer division.
        if (arrowLength > 0)
            drawValueArrow(canvas)
    }

    // Draws a small triangle outside the value slider pointing at the current value
    private fun drawValueArrow(canvas: Canvas?){
        val fullWidth = width
        val centerX = fullWidth / 2
        val centerY = height / 2

        // The tip lies on the slider's outer edge and the two base corners sit arrowLength further
        // out, π/96 (1.875°) to either side, so the triangle points inward at the value.
        val phi = (hsvColor[2] - 0.5f) * Math.PI
        val rightPhi = phi + Math.PI / 96
        val leftPhi = phi - Math.PI / 96

        val xPhi = cos(phi)
        val yPhi = sin(phi)
        val xRightPhi = cos(rightPhi)
        val yRightPhi = sin(rightPhi)
        val xLeftPhi = cos(leftPhi)
        val yLeftPhi = sin(leftPhi)

        val pointer0X = xPhi * sliderOuterRadius
        val pointer0Y = yPhi * sliderOuterRadius

        val rightRadius = sliderOuterRadius + arrowLength

        val pointer1X = xRightPhi * rightRadius
        val pointer1Y = yRightPhi * rightRadius

        val pointer2X = xLeftPhi * rightRadius
        val pointer2Y = yLeftPhi * rightRadius

        arrowPointerPath.reset()
        arrowPointerPath.moveTo((centerX + pointer0X).toFloat(), (centerY + pointer0Y).toFloat())
        arrowPointerPath.lineTo((centerX + pointer1X).toFloat(), (centerY + pointer1Y).toFloat())
        arrowPointerPath.lineTo((centerX + pointer2X).toFloat(), (centerY + pointer2Y).toFloat())
        arrowPointerPath.lineTo((centerX + pointer0X).toFloat(), (centerY + pointer0Y).toFloat())

        // Fills the path with the current color, then strokes the same path in black; the style is
        // left as STROKE and FILL is set again on the next call.
        valuePointerArrowPaint.color =  Color.HSVToColor(hsvColor)
        valuePointerArrowPaint.style = Paint.Style.FILL

        canvas?.drawPath(arrowPointerPath, valuePointerArrowPaint)

        valuePointerArrowPaint.style = Paint.Style.STROKE
        valuePointerArrowPaint.strokeJoin = Paint.Join.ROUND
        valuePointerArrowPaint.color = Color.BLACK

        canvas?.drawPath(arrowPointerPath, valuePointerArrowPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val cx = (w / 2).toFloat()
        val cy = (h / 2).toFloat()

        // Example with w = 500: ringWidth 25, padding 10, arrowLength 20 and ringGap 50 give
        // sliderOuterRadius 220, sliderInnerRadius 170 and wheelRadius 145. Only w sets sizes; h
        // only places the center.
        ringWidth = ringWidthPercent * w / 100
        padding = paddingPercent * w / 100
        arrowLength = arrowLengthPercent * w / 100
        ringGap = ringGapPercent * w / 100

        sliderOuterRadius = w / 2 - padding - arrowLength
        sliderInnerRadius = sliderOuterRadius - ringGap
        wheelRadius = sliderInnerRadius - ringWidth

        outerWheelRect.set(
                cx - sliderOuterRadius,
                cy - sliderOuterRadius,
                cx + sliderOuterRadius,
                cy + sliderOuterRadius)

        innerWheelRect.set(
                cx - sliderInnerRadius,
                cy - sliderInnerRadius,
                cx + sliderInnerRadius,
                cy + sliderInnerRadius)

        // Rebuilt on each size change because it is sized to the disc.
        wheelBitmap = createWheelBitmap(wheelRadius * 2, wheelRadius * 2)

        wheelMatrix = Matrix()
        // A 270° rotation about the center moves the sweep's start from 3 o'clock to 12 o'clock.
        wheelMatrix?.preRotate(270f, cx, cy)

        // Both paths are built anew for each size. Left half-ring: outer arc from top
        // counter-clockwise to bottom, inner arc clockwise back to top.
        colorViewPath.reset()
        valueSliderPath.reset()
        colorViewPath.arcTo(outerWheelRect, 270f, -180f)
        colorViewPath.arcTo(innerWheelRect,90f ,180f)

        valueSliderPath.arcTo(outerWheelRect,270f ,180f)
        valueSliderPath.arcTo(innerWheelRect, 90f, -180f)
    }

    private fun createWheelBitmap(bitmapWidth: Int, bitmapHeight: Int): Bitmap{
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

        // Thirteen stops 30° apart, starting at hue 180: stop i gets (i * 30 + 180) mod 360, so i
        // = 0 gives 180, i = 6 gives 0 and i = 12 gives 180. The last stop repeats the first so
        // the sweep closes. The sweep starts at 3 o'clock and turns clockwise on screen, so screen
        // angle θ shows hue θ + 180, which is what onTouchEvent computes.
        val colors = IntArray(13)
        val hsv = floatArrayOf(0f,1f,1f)

        for (i in colors.indices) {
            hsv[0] = ((i * 30 + 180) % 360).toFloat()
            colors[i] = Color.HSVToColor(hsv)
        }
        colors[colors.size - 1] = colors[0]

        val sweepGradient = SweepGradient(
                (bitmapWidth / 2).toFloat(),
                (bitmapHeight / 2).toFloat(),
                colors, null)

        // White at the center fading to transparent white at wheelRadius; drawn over the hue sweep
        // with SRC_OVER, it gives saturation 0 at the center rising to full saturation at the rim.
        val radialGradient = RadialGradient(
                (bitmapWidth / 2).toFloat(),
                (bitmapHeight / 2).toFloat(),
                wheelRadius.toFloat(), Color.WHITE, 0x00ffffff,
                Shader.TileMode.CLAMP)

        val composedGradient = ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER)

        colorWheelPaint.shader = composedGradient

        val canvas = Canvas(bitmap)
        canvas.drawCircle(
                (bitmapWidth / 2).toFloat(),
                (bitmapHeight / 2).toFloat(),
                wheelRadius.toFloat(), colorWheelPaint)

        return bitmap
    }

    /**
     * DOWN and MOVE are consumed even when they miss both controls, so the view keeps getting the
     * gesture; other actions go to super.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val x = event.x
                val y = event.y

                val cx = x - width / 2
                val cy = y - height / 2
                val distance = sqrt((cx * cx + cy * cy).toDouble())

                // Inside the disc, hue is the angle around the center plus 180 (atan2 gives
                // -180..180, so hue lands in 0..360), and saturation is distance over wheelRadius,
                // capped at 1.
                if (distance <= wheelRadius) {
                    hsvColor[0] = (Math.toDegrees(atan2(cy.toDouble(), cx.toDouble())) + 180f).toFloat()
                    hsvColor[1] = max(0f, min(1f, (distance / wheelRadius).toFloat()))
                    invalidate()
                } else if (x >= width / 2 && distance >= sliderInnerRadius) {
                    hsvColor[2] = max(0.0, min(1.0, atan2(cy.toDouble(), cx.toDouble()) / Math.PI + 0.5)).toFloat()
                    invalidate()
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * colorToHSV fills hsvColor in place and keeps no alpha.
     */
    fun setColor(color: Int){
        Color.colorToHSV(color, hsvColor)
        invalidate()
    }

    /**
     * The one-argument HSVToColor always returns an opaque color.
     */
    fun getColor(): Int{
        return Color.HSVToColor(hsvColor)
    }

    /**
     * Wraps the superclass state in a Bundle beside the HSV array, so the restore method must
     * unwrap "super" before passing it on.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putFloatArray("color", hsvColor)
        bundle.putParcelable("super", super.onSaveInstanceState())
        return bundle
    }

    /**
     * State that is not a Bundle goes to the superclass unchanged.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            hsvColor = state.getFloatArray("color")
            super.onRestoreInstanceState(state.getParcelable("super"))
        } else {
            super.onRestoreInstanceState(state)
        }
    }
}
