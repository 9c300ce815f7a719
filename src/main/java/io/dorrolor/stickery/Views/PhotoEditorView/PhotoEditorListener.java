package io.dorrolor.stickery.Views.PhotoEditorView;

import android.view.View;

/**
 * What happens to the views a PhotoEditor added. view is the added view, position its index in
 * PhotoEditor.addedViews.
 */
public interface PhotoEditorListener {
    void onElementSelected(View view, EditableType editableType);

    void onElementTapped(View view, EditableType editableType, int position);

    void onElementDragStarted(EditableType editableType);

    void onElementDragEnded(EditableType editableType);

    void onElementDeselected(EditableType editableType, int position);

    // The picture itself was tapped.
    void onSubmenusDismissed();
}
