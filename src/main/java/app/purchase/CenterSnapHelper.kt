package app.purchase

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.h_2
import androidx.recyclerview.widget.j_2

import androidx.recyclerview.widget.g_2

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CenterSnapHelper : h_2() {
    private var scroller: Scroller? = null
    private var orientationHelper: j_2? = null

    // Store recycler view context for later use
    private var context: Context? = null

    override fun b(recyclerView: RecyclerView?) {
        // Store the context when the recycler view is attached
        if (recyclerView != null) {
            context = recyclerView.context
            scroller = Scroller(recyclerView.context, DecelerateInterpolator())
        } else {
            scroller = null
            context = null
        }
        super.b(recyclerView)
    }

    override fun c(
        layoutManager: RecyclerView.o_2,
        targetView: View
    ): IntArray {
        val orientationHelper = getOrientationHelper(layoutManager)
        // Only the first component is computed. The second is always 0, so snapping moves along
        // one axis.
        return intArrayOf(distanceToCenter(targetView, orientationHelper), 0)
    }

    override fun d(velocityX: Int, velocityY: Int): IntArray {
        val out = IntArray(2)
        // Returns zeros until getOrientationHelper has cached a helper.
        val helper = orientationHelper ?: return out
        // Computed once and cached, with zero meaning not yet computed. For example, i() = 1080
        // and m() = 540 give 270.
        if (maxFlingDistance == 0) {
            maxFlingDistance = (helper.i() - helper.m()) / 2
        }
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
        // The fling is simulated from the origin with x bounded to ±maxFlingDistance. The y bounds
        // are both 0, so finalY is always 0.
        out[0] = scroller?.finalX ?: 0
        out[1] = scroller?.finalY ?: 0
        return out
    }

    override fun e(layoutManager: RecyclerView.o_2?): RecyclerView.z_2? {
        if (layoutManager !is RecyclerView.z_2.b_2) {
            return super.e(layoutManager)
        }
        // No smooth scroller is returned until b has received a non-null RecyclerView.
        val currentContext = context ?: return null
        return CenterSmoothScroller(currentContext, layoutManager, this)
    }

    override fun h(layoutManager: RecyclerView.o_2?): View? {
        return findCenterView(layoutManager, getOrientationHelper(layoutManager))
    }

    private var maxFlingDistance = 0

    private fun distanceToCenter(targetView: View, helper: j_2): Int {
        return helper.g(targetView) - helper.m()
    }

    private fun findCenterView(
        layoutManager: RecyclerView.o_2?,
        helper: j_2
    ): View? {
        if (layoutManager == null) return null
        val childCount = layoutManager.T()
        if (childCount == 0) return null
        // Strict less-than keeps the first child when distances tie.
        var minDistance = Int.MAX_VALUE
        val center = helper.m()
        var centerView: View? = null
        for (i in 0 until childCount) {
            val child = layoutManager.S(i)
            val distance = abs(helper.g(child) - center)
            if (distance < minDistance) {
                minDistance = distance
                centerView = child
            }
        }
        return centerView
    }

    private fun getOrientationHelper(layoutManager: RecyclerView.o_2?): j_2 {
        if (orientationHelper == null) {
            // The helper is cached on the first call, and later calls return it even for a
            // different layoutManager.
            orientationHelper = j_2.a(layoutManager)
        }
        return orientationHelper!!
    }

    class CenterSmoothScroller(
        context: Context,
        private val layoutManager: RecyclerView.o_2,
        private val snapHelper: CenterSnapHelper
    ) : g_2(context) {

        override fun o(targetView: View, state: RecyclerView.a0_2, action: RecyclerView.z_2.a_2) {
            val snapDistances = snapHelper.c(
                layoutManager,
                targetView
            )

            // dx drives both the distance and the duration, while the second distance is passed
            // through unchanged.
            val dx = snapDistances[0]
            action.d(
                dx,
                snapDistances[1],
                max(1, min(1000, w(abs(dx)))), // Clamp duration between 1 and 1000 ms
                j
            )
        }

        override fun v(displayMetrics: DisplayMetrics): Float {
            // For example, 480 dpi gives 100 / 480 ≈ 0.21.
            return 100f / displayMetrics.densityDpi
        }
    }
}
