/*
 * Vector arithmetic on PointF for the spline code. Each function returns a new point and leaves
 * its inputs unchanged.
 */
package app.smooth

import android.graphics.PointF

fun PointF.add(pointB: PointF): PointF {
    return PointF(x + pointB.x, y + pointB.y)
}

fun PointF.scale(by: Float): PointF {
    return PointF(x * by, y * by)
}

fun PointF.subtract(pointB: PointF): PointF {
    return PointF(x - pointB.x, y - pointB.y)
}
