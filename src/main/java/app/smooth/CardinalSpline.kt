/*
 * Turns a list of points into a smooth Path of cubic Bezier segments. Each segment runs from point
 * i to point i+1. Its two control points come from the four points around it, weighted by
 * neighbouring distances raised to the tension. Computed control points are cached per segment in
 * an array. clearControlPointsAround must be called for a moved point so later createPath calls
 * recompute the affected segments.
 */
package app.smooth

import android.graphics.Path
import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.pow

class CardinalSpline(
    points: ArrayList<PointF>,
    closed: Boolean,
    private val tension: Float,
    useControlPoints: Boolean = true
) : PointPath(points, closed) {
    /**
     * Holds one cached pair per segment, indexed by the segment's start point, and is sized from
     * the point count at construction. It is null when caching is off.
     */
    private val controlPoints: Array<Pair<PointF, PointF>?>?

    init {
        controlPoints = if (useControlPoints) arrayOfNulls(points.size) else null
    }

    // Bezier control point for the segment leaving current towards next, weighted by the neighbouring segment lengths
    private fun computeControlPoints(result: PointF, prev: PointF, current: PointF, next: PointF, distPrev: Double, distNext: Double, tension: Float) {
        // A zero distance would make the divisor zero when tension is above 0, so the control
        // point collapses onto current.
        if (abs(distPrev) < 0.00001) {
            result.set(current)
        } else {
            result.set(next.scale(distPrev.pow(2.0 * tension).toFloat()))
            result.set(result.subtract(prev.scale(distNext.pow(2.0 * tension).toFloat())))
            // With tension 0 every power is 1, and the result reduces to current + (next − prev) /
            // 6. For prev (0,0), current (1,0) and next (2,0) it gives (4/3, 0).
            result.set(result.add(current.scale((2.0 * distPrev.pow(2.0 * tension) + 3.0 * distPrev.pow(tension.toDouble()) * distNext.pow(tension.toDouble()) + distNext.pow(2.0 * tension)).toFloat())))
            result.set(result.scale((1.0f / (3.0f * distPrev.pow(tension.toDouble()) * (distPrev.pow(tension.toDouble()) + distNext.pow(tension.toDouble()))).toFloat())))
        }
    }

    override fun createPath(): Path? {
        val count = points.size
        if (count < 4)
            return null

        val path = Path()

        // Open paths draw no segment that starts at the first point or ends at the last, since
        // those lack a neighbour on one side. With 5 points, i runs 1..2 and draws 1→2 and 2→3.
        val maxI: Int = if (isClosed) count else count - 2
        // Only the local copy is clamped; the constructor value stays as given.
        val tension = tension.coerceIn(0f, 1f)

        var startIndex: Int
        if (isClosed) {
            startIndex = 0
        } else {
            startIndex = 1
        }

        val controlA = PointF()
        val controlB = PointF()
        for (i in startIndex .. maxI - 1) {
            val startI = i
            val nextI = (i + 1) % count
            val nextNextI = (nextI + 1) % count
            // Indices wrap only on closed paths. On open paths i stays between 1 and count−3, so
            // no index goes out of range.
            val prevI = if (i - 1 < 0) count - 1 else i - 1

            val prevP = points[prevI]
            val currentP = points[startI]
            val nextP = points[nextI]
            val nextNextP = points[nextNextI]

            val existingControlPoints = if (controlPoints?.get(startI) == null)
                null
            else
                controlPoints[startI]
            if (existingControlPoints != null) {
                controlA.set(existingControlPoints.first)
                controlB.set(existingControlPoints.second)
            } else {
                val distPrev = currentP.subtract(prevP).length().toDouble()
                val distCurrent = nextP.subtract(currentP).length()
                val distNext = nextNextP.subtract(nextP).length()

                computeControlPoints(controlA, prevP, currentP, nextP, distPrev, distCurrent.toDouble(), tension)
                // This is the mirrored call: nextNextP stands as prev and currentP as next, which
                // gives the control point entering nextP.
                computeControlPoints(controlB, nextNextP, nextP, currentP, distNext.toDouble(), distCurrent.toDouble(), tension)
            }

            if (startI == startIndex)
                path.moveTo(currentP.x, currentP.y)

            path.cubicTo(controlA.x, controlA.y, controlB.x, controlB.y, nextP.x, nextP.y)
            if (controlPoints != null)
                // Fresh PointF copies are stored because controlA and controlB are reused for
                // every segment.
                controlPoints[startI] = Pair(PointF(controlA.x, controlA.y), PointF(controlB.x, controlB.y))
        }

        if (isClosed)
            path.close()

        return path
    }

    // Drops the cached control points of the segments touching the point at index
    fun clearControlPointsAround(index: Int) {
        // Segment i reads points i−1 to i+2, so a change to point k touches the segments starting
        // at k−2, k−1, k and k+1. Those are the four cleared here.
        if (controlPoints == null) return
        val count = controlPoints.size
        val prev1 = if (index - 1 < 0) count - 1 else index - 1
        val prev2 = if (prev1 - 1 < 0) count - 1 else prev1 - 1
        val next1 = (index + 1) % count
        controlPoints[index] = null
        controlPoints[prev1] = null
        controlPoints[prev2] = null
        controlPoints[next1] = null
    }

    companion object
}
