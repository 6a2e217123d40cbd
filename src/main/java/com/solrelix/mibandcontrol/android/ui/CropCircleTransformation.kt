/*
 * Crops a bitmap to its largest centered square and paints that square as an antialiased circle
 * into a bitmap taken from the Glide pool, or into a new one when the pool has none. The circle is
 * drawn through a clamped BitmapShader shifted by the crop offset, so no separate cropped bitmap
 * is made.
 */
package com.solrelix.mibandcontrol.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource

/**
 * Transformation that crops a bitmap into a centered circle, reusing bitmaps from the pool
 */
class CropCircleTransformation(private val pool: BitmapPool) : Transformation<Bitmap> {

    override fun transform(resource: Resource<Bitmap>, outWidth: Int, outHeight: Int): Resource<Bitmap> {
        val source = resource.get()
        val size = Math.min(source.width, source.height)
        // The offsets center the square: a 200x100 source gives size 100, x 50 and y 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        var squared: Bitmap? = pool.get(size, size, Bitmap.Config.ARGB_8888)
        if (squared == null) {
            squared = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(squared!!)
        val paint = Paint()
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        if (x != 0 || y != 0) {
            val matrix = Matrix()
            // Shifts the shader so that source column x lands on canvas column 0 and source row y
            // on canvas row 0.
            matrix.setTranslate((-x).toFloat(), (-y).toFloat())
            shader.setLocalMatrix(matrix)
        }
        paint.shader = shader
        paint.isAntiAlias = true

        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)

        // The result is wrapped with the same pool, so Glide can return the bitmap there when it
        // is released.
        return BitmapResource.obtain(squared, pool)
    }

    override fun getId(): String {
        return "CropCircleTransformation()"
    }

}
