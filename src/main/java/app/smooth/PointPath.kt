package app.smooth

import android.graphics.Path
import android.graphics.PointF

/**
 * Base for curves that smooth a point list into a Path, or null.
 */
abstract class PointPath(val points: ArrayList<PointF>, val isClosed: Boolean) {
    abstract fun createPath(): Path?
}
