package io.dorrolor.stickery.Views.PhotoEditorView;

/**
 * The kinds of views a PhotoEditor adds over its picture.
 */
public enum EditableType {
    TEXT,
    EMOJI,
    IMAGE
}
