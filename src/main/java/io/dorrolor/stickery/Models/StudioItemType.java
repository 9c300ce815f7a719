package io.dorrolor.stickery.Models;

/**
 * The catalog a studio item comes from. A newer item of the same type replaces the older one among
 * the items in use.
 */
public enum StudioItemType {
    SHAPE, COLOR, TEXT_COLOR, FONT, BORDER, FILTER, ORNAMENT
}
