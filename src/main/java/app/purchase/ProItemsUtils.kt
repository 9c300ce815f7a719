package app.purchase

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.view.children

import io.dorrolor.stickery.Models.StudioItem
import io.dorrolor.stickery.Views.MagicTextView

import java.util.ArrayList

object ProItemsUtils {

    /**
     * Delegates to containsProItem with the same list.
     */
    fun hasProItems(activeStudioItems: ArrayList<StudioItem>) = containsProItem(activeStudioItems)

    /**
     * Checks if [appliedItems] has at least 1 Studio item with a [StudioItem.isPro] property
     * set as **true**.
     */
    fun containsProItem(appliedItems: ArrayList<StudioItem>): Boolean {
        var containsPro = false
        Log.d("ProItemsUtility", appliedItems.toString())
        // An empty list returns false.
        if (appliedItems.isNotEmpty()) {
            appliedItems.forEach {
                if (it.isPro) {
                    containsPro = true
                    // Stops at the first pro item, so later items are not examined.
                    return containsPro
                }
            }
        }
        return containsPro
    }

    /**
     * Adds a new [studioItem] or replace it if another item with the same [StudioItem.type] already
     * exists in [appliedItems].
     */
    fun addOrReplaceItem(
        appliedItems: ArrayList<StudioItem>,
        studioItem: StudioItem
    ): ArrayList<StudioItem> {
        // Only the first item with the same type is removed, so any further duplicates of that
        // type remain.
        if (appliedItems.isNotEmpty()) {
            val index = appliedItems.indexOfFirst {
                it.type == studioItem.type
            }
            if (index >= 0) appliedItems.removeAt(index)
        }
        // The new item is always appended at the end, so replacing moves that type to the last
        // position.
        appliedItems += studioItem
        Log.d("ProItemsUtility", appliedItems.toString())
        // The list passed in is mutated and returned, not copied.
        return appliedItems
    }

    // Returns true as soon as a FrameLayout in [views] holds a nested FrameLayout whose children
    // include a MagicTextView or an ImageView.
    fun containsProView(views: List<View>): Boolean {
        // This list will contain only the FrameLayouts of the given views
        val items = views.filterIsInstance<FrameLayout>().toMutableList()

        // Going through all the FrameLayouts in the list, checking the children of their nested
        // FrameLayouts for text or image items
        for (view in items) {
            // Only fixed depths are checked: FrameLayouts in views, their FrameLayout children,
            // and those children's direct children.
            val subViews = view.children.toMutableList()
            for (subView in subViews) {
                if (subView is FrameLayout) {
                    val secondSubView: Sequence<View> = subView.children
                    for (doubleChild in secondSubView) {
                        Log.d("ProItemsUtility", "Checking proItems on: $doubleChild")
                        // Any ImageView counts, so ImageView subclasses also make this return
                        // true.
                        if (doubleChild is MagicTextView || doubleChild is ImageView) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

}
