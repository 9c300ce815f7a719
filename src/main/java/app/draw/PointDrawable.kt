/*
 * Draws a marker circle at an optional centre in three layers. A translucent fill goes first, then
 * an outline ring, then an opaque stroke on top. Radius, colours and widths are set through the
 * setters. Nothing is drawn while the centre is null.
 */
package app.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import kotlin.math.max

class PointDrawable : Drawable() {
    private val fillPaint = Paint().apply {
        color = Color.WHITE
        alpha = 111
    }
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        alpha = 255
    }

    private val outlinePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }

    /**
     * Values below 1 are raised to 1, so 0.2 draws a circle of radius 1.
     */
    var radius = 1f
        set(value) {
            field = max(value, 1f)
        }

    val strokeColor: Int
        get() = strokePaint.color
    private var outlineOffset = 1f

    val strokeWidth: Float
        get() = strokePaint.strokeWidth
    private var center: PointF? = null

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    /**
     * The outline paint keeps its own colour. Both alphas are reset, which undoes any earlier
     * setAlpha.
     */
    fun setColor(color: Int) {
        fillPaint.color = color
        fillPaint.alpha = 111

        strokePaint.color = color
        strokePaint.alpha = 255
    }

    /**
     * This resets the outline width to 3. Calling setOutlineOffset afterwards makes the outline
     * follow the stroke again, as the init block does.
     */
    fun setStrokeWidth(width: Float) {
        strokePaint.strokeWidth = width
        outlinePaint.strokeWidth = 3f
    }

    override fun draw(canvas: Canvas) {
        center?.let {
            canvas.drawCircle(it.x, it.y, radius, fillPaint)
            canvas.drawCircle(it.x, it.y, radius, outlinePaint)
            canvas.drawCircle(it.x, it.y, radius, strokePaint)
        }
    }

    fun setCenter(value: PointF?) {
        center = value
    }

    fun setOutlineOffset(value: Float) {
        // A stroke of 2 with offset 1 gives a 4 wide outline, so 1 pixel shows on each side.
        outlineOffset = value
        outlinePaint.strokeWidth = strokeWidth + outlineOffset * 2
    }

    init {
        setStrokeWidth(0f)
        setOutlineOffset(0f)
    }
}
