/*
 * Snaps a horizontal RecyclerView so that, after a scroll or fling, the child whose decorated
 * start lies nearest the start padding edge lines up with that edge. findSnapView picks that
 * child, and calculateDistanceToFinalSnap measures how far it is from the edge.
 * CenterSmoothScroller uses the same measure in onTargetFound to scroll there.
 * attachToRecyclerView must first receive a non-null view, because it supplies the context and the
 * Scroller that createScroller and calculateScrollDistance need. The OrientationHelper is built
 * once, from the first layout manager seen, and reused afterwards.
 */
package app.purchase

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper

import androidx.recyclerview.widget.LinearSmoothScroller

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CenterSnapHelper : LinearSnapHelper() {
    private var scroller: Scroller? = null
    private var orientationHelper: OrientationHelper? = null

    // Store recycler view context for later use
    private var context: Context? = null

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        // Store the context when the recycler view is attached
        if (recyclerView != null) {
            context = recyclerView.context
            scroller = Scroller(recyclerView.context, DecelerateInterpolator())
        } else {
            scroller = null
            context = null
        }
        super.attachToRecyclerView(recyclerView)
    }

    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray {
        val orientationHelper = getOrientationHelper(layoutManager)
        // Only the x distance is returned; y is always 0, since the helper is horizontal.
        return intArrayOf(distanceToCenter(targetView, orientationHelper), 0)
    }

    override fun calculateScrollDistance(velocityX: Int, velocityY: Int): IntArray {
        val out = IntArray(2)
        // Returns zeros until getOrientationHelper has run once, through findSnapView or
        // calculateDistanceToFinalSnap.
        val helper = orientationHelper ?: return out
        // Computed once and cached, with zero meaning not yet computed. For example, getEndAfterPadding() = 1080
        // and getStartAfterPadding() = 540 give 270.
        if (maxFlingDistance == 0) {
            maxFlingDistance = (helper.getEndAfterPadding() - helper.getStartAfterPadding()) / 2
        }
        // A minY and maxY of 0 pin the vertical fling, so out[1] is 0 and out[0] is clamped to
        // plus or minus maxFlingDistance.
        scroller?.fling(
            0,
            0,
            velocityX,
            velocityY,
            -maxFlingDistance,
            maxFlingDistance,
            0,
            0
        )
        out[0] = scroller?.finalX ?: 0
        out[1] = scroller?.finalY ?: 0
        return out
    }

    override fun createScroller(layoutManager: RecyclerView.LayoutManager): RecyclerView.SmoothScroller? {
        if (layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider) {
            return super.createScroller(layoutManager)
        }
        // No smooth scroller is returned until attachToRecyclerView has received a non-null RecyclerView.
        val currentContext = context ?: return null
        return CenterSmoothScroller(currentContext, layoutManager, this)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        return findCenterView(layoutManager, getOrientationHelper(layoutManager))
    }

    /**
     * Cached half of the padded visible width; attachToRecyclerView does not reset it.
     */
    private var maxFlingDistance = 0

    private fun distanceToCenter(targetView: View, helper: OrientationHelper): Int {
        // Positive when the view starts after the padded edge; a start of 300 with 40 padding
        // gives 260 pixels to scroll.
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding()
    }

    private fun findCenterView(
        layoutManager: RecyclerView.LayoutManager?,
        helper: OrientationHelper
    ): View? {
        if (layoutManager == null) return null
        val childCount = layoutManager.getChildCount()
        if (childCount == 0) return null
        var minDistance = Int.MAX_VALUE
        val center = helper.getStartAfterPadding()
        var centerView: View? = null
        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i)
            // The strict less-than keeps the earlier child when two are equally near.
            val distance = abs(helper.getDecoratedStart(child) - center)
            if (distance < minDistance) {
                minDistance = distance
                centerView = child
            }
        }
        return centerView
    }

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager?): OrientationHelper {
        if (orientationHelper == null) {
            // Later calls return this helper even if a different layout manager is passed.
            orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager)
        }
        return orientationHelper!!
    }

    class CenterSmoothScroller(
        context: Context,
        private val layoutManager: RecyclerView.LayoutManager,
        private val snapHelper: CenterSnapHelper
    ) : LinearSmoothScroller(context) {

        override fun onTargetFound(targetView: View, state: RecyclerView.State, action: RecyclerView.SmoothScroller.Action) {
            val snapDistances = snapHelper.calculateDistanceToFinalSnap(
                layoutManager,
                targetView
            )

            val dx = snapDistances[0]
            // The duration is the deceleration time for the absolute dx, clamped; for example 0
            // becomes 1 ms and 1500 becomes 1000 ms.
            action.update(
                dx,
                snapDistances[1],
                max(1, min(1000, calculateTimeForDeceleration(abs(dx)))), // Clamp duration between 1 and 1000 ms
                mDecelerateInterpolator
            )
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            // Milliseconds per pixel: at 420 dpi this is about 0.24 ms, so denser screens spend
            // less time per pixel.
            return 100f / displayMetrics.densityDpi
        }
    }
}
