/*
 * Draws the current image cropped to a circle, optionally ringed by a stroked border whose width
 * and color come from the CircleImageView styleable attributes. Each constructor reads those
 * attributes and then calls init(), which marks the view ready and takes a bitmap from whatever
 * drawable ImageView already holds. Every image setter turns its drawable into sourceBitmap and
 * calls updateShader(), as does onSizeChanged(). updateShader() rebuilds the BitmapShader, both
 * paints and both radii, and updateMatrix() then scales and centres the bitmap inside the bordered
 * area. onDraw() only paints circles from the state updateShader() left behind.
 */
package com.solrelix.mibandcontrol.android.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView

import com.solrelix.mibandcontrol.android.R

import kotlin.math.min

class RoundedImageView : ImageView {

    private val defaultBorderWidth = 0
    private val defaultBorderColor = 0

    /**
     * Bitmap the shader samples; while it is null, onDraw() draws nothing.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * Assigned only in updateShader() just before updateMatrix() reads it, so updateMatrix() must
     * never run before that assignment.
     */
    private lateinit var bitmapShader: BitmapShader

    private var bitmapWidth: Int = 0
    private var bitmapHeight: Int = 0

    private var innerRadius: Float = 0f
    private var outerRadius: Float = 0f

    /**
     * False until init() runs; while false, setImageDrawable leaves sourceBitmap alone and
     * updateShader() only records pendingUpdate.
     */
    private var laidOut: Boolean = false
    private var pendingUpdate: Boolean = false
    private val imageBitmapConfig = Bitmap.Config.ARGB_8888
    /**
     * Side in pixels of the bitmap a ColorDrawable is painted into, since a flat color looks the
     * same at any scale.
     */
    private val colorDrawableSize = 2

    private val contentRect = RectF()
    private val viewRect = RectF()
    private val shaderMatrix = Matrix()

    private val bitmapPaint = Paint()
    private val borderPaint = Paint()

    private var borderWidth = 0
    private var borderColor = 0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView)
        borderWidth = typedArray.getDimensionPixelSize(
                R.styleable.CircleImageView_border_width,
                defaultBorderWidth
        )
        borderColor = typedArray.getColor(
                R.styleable.CircleImageView_border_color,
                defaultBorderColor)

        typedArray.recycle()

        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        val typedArray: TypedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.CircleImageView,
                defStyleAttr,
                0
        )
        borderWidth = typedArray.getDimensionPixelSize(
                R.styleable.CircleImageView_border_width,
                defaultBorderWidth
        )
        borderColor = typedArray.getColor(
                R.styleable.CircleImageView_border_color,
                defaultBorderColor
        )

        typedArray.recycle()

        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {

        val typedArray: TypedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.CircleImageView,
                defStyleAttr,
                defStyleRes
        )
        borderWidth = typedArray.getDimensionPixelSize(
                R.styleable.CircleImageView_border_width,
                defaultBorderWidth
        )
        borderColor = typedArray.getColor(
                R.styleable.CircleImageView_border_color,
                defaultBorderColor
        )

        typedArray.recycle()

        init()
    }

    private fun init() {
        laidOut = true
        // ImageView's constructor sets a src attribute before this class's fields exist.
        sourceBitmap = getBitmapFromDrawable(drawable)

        if (pendingUpdate) {
            updateShader()
            pendingUpdate = false
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (sourceBitmap == null) {
            return
        }

        // innerRadius and outerRadius come from the last updateShader(); before a non-empty size
        // is set both are still 0 and nothing visible is painted.
        canvas.drawCircle(width / 2.0f, height / 2.0f, innerRadius, bitmapPaint)

        // A zero borderWidth, the default when the attribute is absent, skips the ring, and
        // updateShader() then gives innerRadius the full half-size.
        if (borderWidth != 0) {
            canvas.drawCircle(width / 2.0f, height / 2.0f, outerRadius, borderPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // New dimensions change both radii and the scale, so the shader is rebuilt for every size.
        updateShader()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        sourceBitmap = getBitmapFromDrawable(drawable)
        updateShader()
    }

    // Also reached through setImageBitmap. Before init() runs, init() takes the drawable instead.
    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (laidOut) {
            sourceBitmap = getBitmapFromDrawable(drawable)
            updateShader()
        }
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        sourceBitmap = getBitmapFromDrawable(drawable)
        updateShader()
    }

    private fun getBitmapFromDrawable(drawable: Drawable?): Bitmap? {
        if (drawable == null) {
            return null
        }
        // The drawable's own bitmap is used directly; no copy is made here.
        if (drawable is BitmapDrawable)
            return drawable.bitmap

        // ColorDrawable reports no intrinsic size (-1), so it gets the fixed 2x2 bitmap; any other
        // drawable needs positive intrinsic dimensions, because Bitmap.createBitmap rejects zero
        // or negative ones.
        val bitmap = if (drawable is ColorDrawable) {
            Bitmap.createBitmap(colorDrawableSize, colorDrawableSize, imageBitmapConfig)
        } else {
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, imageBitmapConfig)
        }

        val canvas = Canvas(bitmap)

        // Bounds must match the target canvas, or the drawable paints at whatever bounds it had
        // before.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    private fun updateShader() {
        if (!laidOut) {
            pendingUpdate = true
            return
        }

        // Before the first layout both sides are 0 and no radius can be computed; onSizeChanged()
        // calls back here once a size exists.
        if (width == 0 && height == 0) {
            return
        }

        // Even with no bitmap the view is invalidated, so a cleared image disappears on the next
        // draw.
        sourceBitmap ?: run {
            invalidate()
            return
        }

        // CLAMP repeats edge pixels if the scaled bitmap ever falls short of the circle, although
        // updateMatrix() scales it to cover contentRect.
        bitmapShader = BitmapShader(sourceBitmap,
                Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP
        )

        bitmapPaint.run {
            isAntiAlias = true
            shader = bitmapShader
        }

        borderPaint.run {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = borderColor
            strokeWidth = borderWidth.toFloat()
        }

        bitmapHeight = (sourceBitmap as Bitmap).height
        bitmapWidth = (sourceBitmap as Bitmap).width
        viewRect.set(0.0f, 0.0f, width.toFloat(), height.toFloat())
        // The stroke is centred on outerRadius, so subtracting the full width keeps its outer edge
        // on the view edge: a 100x80 view with a 4 px border gives min(38, 48) = 38, and the
        // stroke spans 36 to 40.
        outerRadius = min((viewRect.height() - borderWidth) / 2.0f, (viewRect.width() - borderWidth) / 2.0f)

        contentRect.set(viewRect)
        // Insetting by the full border width on every side keeps the image inside the ring: the
        // same 100x80 view gives 92x72 content and innerRadius = min(36, 46) = 36, meeting the
        // stroke's inner edge.
        contentRect.inset(borderWidth.toFloat(), borderWidth.toFloat())
        innerRadius = min(
                (contentRect.height() / 2).toFloat(),
                (contentRect.width() / 2).toFloat()
        )

        updateMatrix()
        invalidate()
    }

    /**
     * Uses the larger of the two scales so the bitmap covers contentRect. A 200x100 bitmap in
     * 92x72 content is scaled by 72/100 = 0.72, giving 144x72, then centred on contentRect.
     */
    private fun updateMatrix() {
        shaderMatrix.set(null)

        val scale: Float =
                if (bitmapWidth * contentRect.height() > contentRect.width() * bitmapHeight) {
                    contentRect.height() / bitmapHeight.toFloat()
                } else {
                    contentRect.width() / bitmapWidth.toFloat()
                }

        shaderMatrix.setScale(scale, scale)
        shaderMatrix.postTranslate(contentRect.centerX() - bitmapWidth * scale / 2, contentRect.centerY() - bitmapHeight * scale / 2)
        // Set as the shader's local matrix, so the bitmap is transformed at draw time rather than
        // resized in memory.
        bitmapShader.setLocalMatrix(shaderMatrix)
    }

}
