package app.erase

import android.app.Activity
import androidx.core.content.ContextCompat

import com.spacemushrooms.stickery.R

import io.dorrolor.stickery.Views.ClayView.view.ClayView

/**
 * Joins the trace editor to its screen: the outline is drawn in the app's colour (the drawables
 * draw white by default, which vanishes on light pictures).
 */
class ClayEditorHelper(private val activity: Activity) {
    fun attach(view: ClayView) {
        view.setTraceColor(ContextCompat.getColor(activity, R.color.stickery_blue))
    }
}
