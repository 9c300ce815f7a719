/*
 * Draws a stroked path with a border. The outline stroke is drawn first and is wider than the path
 * stroke by outlineWidth on each side, so the path stroke covers its middle and only a rim shows.
 * The width setters keep the two strokes in step, so outline stroke width always equals pathWidth
 * + 2 × outlineWidth. Both paints use round joins and caps and antialiasing.
 */
package app.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class PathDrawable(val path: Path) : Drawable() {
    private val pathPaint = createPaint(Color.WHITE)
    private val outlinePaint = createPaint(Color.WHITE)
    /**
     * Border added on each side of the path. The initializer skips the setter, so the outline
     * paint gets its width only when the init block assigns this.
     */
    var outlineWidth = 0f
        set(value) {
            field = value
            outlinePaint.strokeWidth = pathWidth + field * 2
        }

    private fun createPaint(paintColor: Int): Paint {
        return Paint().apply {
            color = paintColor
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }
    }

    override fun draw(canvas: Canvas) {
        // Outline goes first; with pathWidth 10 and outlineWidth 1 the 12 wide outline leaves a 1
        // pixel rim on each side of the path.
        canvas.drawPath(path, outlinePaint)
        canvas.drawPath(path, pathPaint)
    }

    var pathColor: Int
        get() {
            return pathPaint.color
        }
        set(value) {
            pathPaint.color = value
        }

    var outlineColor: Int
        get () {
            return outlinePaint.color
        }
        set(value) {
            outlinePaint.color = value
        }

    var pathWidth : Float
        get () {
            return pathPaint.strokeWidth
        }
        set (value) {
            pathPaint.strokeWidth = value
            outlinePaint.strokeWidth = value + outlineWidth * 2
            // The corner rounding radius follows the stroke width, on both strokes, so the outline
            // follows the path round its corners.
            pathPaint.pathEffect = CornerPathEffect(value)
            outlinePaint.pathEffect = pathPaint.pathEffect
        }

    override fun setAlpha(alpha: Int) {
        // not implemented
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // not implemented
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Runs after both paints exist. Each setter recomputes the outline width, so this gives stroke
     * widths of 10 and 12.
     */
    init {
        pathWidth = 10f
        outlineWidth = 1f
    }
}
