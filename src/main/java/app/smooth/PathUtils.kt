/*
 * Gives geometry helpers for points, matrices and path bounds, plus cropToPath. cropToPath copies
 * the bitmap pixels under a path into a new bitmap padded by overflow on each side. Bounds come
 * from getBounds, rounded to whole pixels. getClampedBounds then clips them to the bitmap edges
 * before cropping.
 */
package app.smooth

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

fun midpoint(point1: PointF, point2: PointF): PointF {
    return PointF((point1.x + point2.x) / 2f, (point1.y + point2.y) / 2f)
}

fun cropToPath(source: Bitmap, path: Path, antiAliased: Boolean, overflow: Int): Bitmap {
    val clampedBounds = getClampedBounds(path, source)
    val newBitmap = Bitmap.createBitmap(clampedBounds.width() + overflow * 2, clampedBounds.height() + overflow * 2, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(newBitmap)
    val paint = Paint().apply {
        if (antiAliased)
            flags = Paint.ANTI_ALIAS_FLAG
    }
    // Shifts drawing so the clamped top-left corner lands at (overflow, overflow); with left 50
    // and overflow 4, x 50 maps to x 4.
    canvas.translate(-(clampedBounds.left.toFloat() - overflow), -(clampedBounds.top.toFloat() - overflow))
    canvas.drawPath(path, paint)

    // SRC_IN keeps source pixels only where the path was drawn, so everything outside the path
    // stays transparent.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    // Source and destination rects match because the translate already maps bitmap coordinates
    // into the new bitmap.
    canvas.drawBitmap(source, clampedBounds, clampedBounds, paint)

    return newBitmap
}

fun distance(point1: PointF, point2: PointF): Float {
    val dx = (point2.x - point1.x).toDouble()
    val dy = point2.y - point1.y
    return sqrt(dx * dx + dy * dy).toFloat()
}

fun scaleFactor(sourceWidth: Int, sourceHeight: Int, targetWidth: Int, targetHeight: Int): Float {
    // Taking the smaller ratio fits both sides, so 200×100 into 100×100 gives 0.5.
    return minOf(targetWidth / sourceWidth.toFloat(), targetHeight / sourceHeight.toFloat())
}

fun getScale(matrix: Matrix): Pair<Float, Float> {
    val values = FloatArray(9)
    matrix.getValues(values)

    // These are the raw diagonal entries, so they equal the scale only when the matrix has no
    // rotation or skew.
    return Pair(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y])
}

fun invertMatrix(matrix: Matrix): Matrix {
    val invertMatrix = Matrix()
    // If the matrix has no inverse, invert returns false and the identity from Matrix() is
    // returned.
    matrix.invert(invertMatrix)
    return invertMatrix
}

fun getBounds(path: Path): Rect {
    val rect = RectF()
    val intRect = Rect()
    path.computeBounds(rect, true)
    // Each edge rounds to the nearest integer, so 0.4..10.6 becomes 0..11.
    rect.round(intRect)
    return intRect
}

fun getBoundsArea(path: Path): Int {
    val bounds = getBounds(path)
    return bounds.width() * bounds.height()
}

fun getClampedBounds(path: Path, bitmap: Bitmap): Rect {
    val bounds = getBounds(path)

    bounds.left = max(bounds.left, 0)
    bounds.top = max(bounds.top, 0)
    bounds.right = min(bounds.right, bitmap.width)
    bounds.bottom = min(bounds.bottom, bitmap.height)

    return bounds
}
