package app.purchase

import android.content.Context
import android.util.Size

object ImageLimits {

    /** The largest size a picture is worked on at: the screen's, in pixels. */
    fun maxSize(context: Context): Size {
        val metrics = context.resources.displayMetrics
        return Size(metrics.widthPixels, metrics.heightPixels)
    }
}
