package io.dorrolor.stickery.Views.ClayView.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

import app.draw.PathDrawable
import app.draw.PointDrawable
import app.smooth.CardinalSpline
import app.smooth.cropToPath
import app.smooth.distance
import app.smooth.getClampedBounds
import app.smooth.invertMatrix

/**
 * Shows a picture on which the finger draws an outline, smoothed into a closed cardinal spline.
 * The outline closes when the finger comes back to the start mark or is lifted with enough
 * points; too few points are dropped. The part that will be dropped (outside the shape, or inside it when inverted) is dimmed.
 */
class ClayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    var clayListener: ClayListener? = null

    private val density = resources.displayMetrics.density
    private val points = ArrayList<PointF>()
    private val outline = Path()
    private val pathDrawable = PathDrawable(outline).apply {
        pathWidth = 3 * density
        outlineWidth = density
    }
    // Marks the start point; bringing the finger back inside it closes the outline.
    private val startDrawable = PointDrawable().apply {
        radius = CLOSE_RADIUS * density
        setStrokeWidth(2 * density)
        setOutlineOffset(density)
    }
    private val dimPath = Path()
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 0, 0, 0) }
    private var image: Bitmap? = null
    private var closed = false
    private var leftStart = false
    private var inverted = false

    init {
        // Touches are mapped back to the picture through the image matrix, which FIT_XY leaves out.
        scaleType = ScaleType.FIT_CENTER
    }

    override fun setImageBitmap(bm: Bitmap?) {
        image = bm
        super.setImageBitmap(bm)
    }

    fun setTraceColor(color: Int) {
        pathDrawable.pathColor = color
        startDrawable.setColor(color)
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val point = PointF(event.x, event.y)
        when (event.actionMasked) {
            // A finished shape stays until reset().
            MotionEvent.ACTION_DOWN -> if (!closed) {
                leftStart = false
                points.add(point)
                startDrawable.setCenter(point)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> if (!closed && points.isNotEmpty() && distance(points.last(), point) >= SPACING * density) {
                points.add(point)
                if (distance(points.first(), point) > CLOSE_RADIUS * density) leftStart = true
                else if (leftStart && points.size >= MIN_POINTS) closeShape()
                if (!closed) updateOutline()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!closed) {
                if (points.size >= MIN_POINTS) closeShape() else reset()
            }
        }
        return true
    }

    private fun updateOutline() {
        val path = CardinalSpline(points, closed, TENSION).createPath()
        if (path == null) outline.reset() else outline.set(path)
        invalidate()
    }

    private fun closeShape() {
        closed = true
        startDrawable.setCenter(null)
        updateOutline()
        clayListener?.onShapeReady()
    }

    fun reset() {
        points.clear()
        closed = false
        startDrawable.setCenter(null)
        updateOutline()
        clayListener?.onShapeCleared()
    }

    fun invert() {
        inverted = !inverted
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (closed) {
            dimPath.set(outline)
            dimPath.fillType = if (inverted) Path.FillType.EVEN_ODD else Path.FillType.INVERSE_EVEN_ODD
            canvas.drawPath(dimPath, dimPaint)
        }
        pathDrawable.draw(canvas)
        startDrawable.draw(canvas)
    }

    /**
     * The picture cropped to the shape (or, inverted, with the shape cut out) in the picture's own
     * pixels; null while there is no shape or it misses the picture.
     */
    fun exportBitmap(antiAliased: Boolean): Bitmap? {
        val image = image ?: return null
        if (!closed) return null
        // View -> drawable is the inverse of padding + image matrix; the drawable may be density-scaled.
        val viewMatrix = Matrix(imageMatrix)
        viewMatrix.postTranslate(paddingLeft.toFloat(), paddingTop.toFloat())
        val toBitmap = invertMatrix(viewMatrix)
        toBitmap.postScale(image.width / drawable.intrinsicWidth.toFloat(), image.height / drawable.intrinsicHeight.toFloat())

        val path = Path()
        if (inverted) path.addRect(0f, 0f, image.width.toFloat(), image.height.toFloat(), Path.Direction.CW)
        path.addPath(outline, toBitmap)
        path.fillType = Path.FillType.EVEN_ODD
        if (getClampedBounds(path, image).isEmpty) return null
        return cropToPath(image, path, antiAliased, 0)
    }

    companion object {
        private const val TENSION = 0.5f
        private const val MIN_POINTS = 4
        private const val SPACING = 8f
        private const val CLOSE_RADIUS = 20f
    }
}
